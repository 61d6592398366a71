/**
 * Interface fields are implicitly public static final. The arrays cannot be reassigned, but any
 * code can change their elements.
 */
public interface LevelTables
{
    /**
     * This table and the next three each hold 11 entries.
     */
    int default_path_speed[] = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2};

    int step_width[] = {8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6};

    int step_interval[] = {11, 11, 11, 11, 10, 9, 9, 9, 9, 9, 9};

    int step_count[] = {3, 3, 3, 3, 4, 5, 5, 5, 5, 5, 5};

    short stage_enemy_threshold[] = {36, 36, 42, 3};

    int spawn_wave_indices[] = {6, 0, 4, 0};

    int path_repeat_counts[] = {4, 3, 2, 3, 4};

    int spawn_batch_size[] = {5, 5, 20, 5, 5};

    int wave_config_offsets[] = {120, 0xc8, 90, 100};

    /**
     * spawn_gun_types and barrage_counts each hold 12 entries.
     */
    int spawn_gun_types[] = {0, 0, 0, 0, 2, 3, 4, 3, 4, 3, 1, 0};

    int barrage_counts[] = {10, 5, 10, 5, 10, 10, 10, 10, 10, 10, 
        15, 5
    };

    int barrage_intervals[] = {10, 40, 10, 10, 10};

    /**
     * The rows have different lengths, 8 and 1, so code reading this table cannot assume a fixed
     * row size.
     */
    int spawn_barrage_types[][] = {{0, 1, 1, 10, 12, 10, 1, 0}, {
        -1
    }};

    int stage_timers[] = {20, 20, 20, 20};

    int stage_order[] = {0, 1, 2, 3};

    int stage_progress[] = {0, 0, 0, 0};

    /**
     * Every row in this table and the following two-dimensional tables is a pair of values.
     */
    int long_wave_sequence[][] = {{371, 0}, {370, 0}, {369, 100}, {365, 100}};

    int spawn_table_alt[][] = {{2, 106}, {3, 109}, {4, 101}, {9, 108}, {5, 102}, {6, 103}, {369, 1}, {366, 104}};

    int spawn_table_wave[][] = {{2, 106}, {3, 109}, {74, 111}, {4, 101}, {9, 108}, {5, 102}, {6, 103}, {369, 1}, {366, 104}};

    int sequence_enemy_counts[][] = {{0, 3}, {0, 3}, {0, 3}, {0, 3}, {369, 1}, {367, 100}};

    int boss_entry_sequence[][] = {{371, 0}, {370, 0}, {369, 2}, {367, 2}};

    int bonus_tables[][] = {{0, 200}, {0, 400}, {0, 105}, {369, 2}, {367, 2}};

    int fast_wave_sequence[][] = {{371, 0}, {370, 0}, {369, 14}, {367, 2}};

    int spawn_cooldowns[][] = {{371, 0}, {370, 0}, {369, 15}, {367, 100}};

    int repeat_sequence_short[][] = {{369, 4}, {368, 2}};

    int repeat_sequence_medium[][] = {{369, 5}, {368, 2}};

    int repeat_sequence_long[][] = {{369, 300}, {368, 2}};

    int mixed_spawn_list[][] = {{0, 6}, {0, 12}, {0, 10}, {0, 9}, {0, 200}};

    int twin_spawn_list[][] = {{0, 10}, {0, 9}};

    int escort_spawn_list[][] = {{0, 8}, {0, 11}};

    int flank_spawn_list[][] = {{0, 7}, {0, 11}};

    int idle_sequence[][] = {{0, 0}, {0, 0}, {0, 0}, {368, 2}};
}
