/**
 * Holds constant level data as interface fields, which Java makes implicitly public, static and
 * final; the array references are fixed, but their elements can still be changed. Several groups
 * share a length. pathLengths, pathSteps, stepTimes and stepCounts have 11 entries each.
 * enemyImageIds, bonusCodes, defaultSpeeds, stage_timers, spawnIndices and zeroSlots have 4.
 * path_repeat_counts, spawnDelays and spawnGaps have 5. Every two-dimensional table holds pairs,
 * except enemyStats: its first row has eight values and its second a single entry.
 */
public interface LevelTables
{
    int pathLengths[] = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2};

    int pathSteps[] = {8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6};

    int stepTimes[] = {11, 11, 11, 11, 10, 9, 9, 9, 9, 9, 9};

    int stepCounts[] = {3, 3, 3, 3, 4, 5, 5, 5, 5, 5, 5};

    short enemyImageIds[] = {36, 36, 42, 3};

    int bonusCodes[] = {6, 0, 4, 0};

    int path_repeat_counts[] = {4, 3, 2, 3, 4};

    int spawnDelays[] = {5, 5, 20, 5, 5};

    int defaultSpeeds[] = {120, 0xc8, 90, 100};

    /**
     * spawnKinds and spawnCounts each hold 12 entries.
     */
    int spawnKinds[] = {0, 0, 0, 0, 2, 3, 4, 3, 4, 3, 1, 0};

    int spawnCounts[] = {10, 5, 10, 5, 10, 10, 10, 10, 10, 10, 
        15, 5
    };

    int spawnGaps[] = {10, 40, 10, 10, 10};

    int enemyStats[][] = {{0, 1, 1, 10, 12, 10, 1, 0}, {
        -1
    }};

    int stage_timers[] = {20, 20, 20, 20};

    int spawnIndices[] = {0, 1, 2, 3};

    int zeroSlots[] = {0, 0, 0, 0};

    int spawnTable[][] = {{371, 0}, {370, 0}, {369, 100}, {365, 100}};

    int eventTableA[][] = {{2, 106}, {3, 109}, {4, 101}, {9, 108}, {5, 102}, {6, 103}, {369, 1}, {366, 104}};

    int eventTableB[][] = {{2, 106}, {3, 109}, {74, 111}, {4, 101}, {9, 108}, {5, 102}, {6, 103}, {369, 1}, {366, 104}};

    int routeTableA[][] = {{0, 3}, {0, 3}, {0, 3}, {0, 3}, {369, 1}, {367, 100}};

    int routeTableB[][] = {{371, 0}, {370, 0}, {369, 2}, {367, 2}};

    int routeTableC[][] = {{0, 200}, {0, 400}, {0, 105}, {369, 2}, {367, 2}};

    int routeTableD[][] = {{371, 0}, {370, 0}, {369, 14}, {367, 2}};

    int routeTableE[][] = {{371, 0}, {370, 0}, {369, 15}, {367, 100}};

    int rewardTableA[][] = {{369, 4}, {368, 2}};

    int rewardTableB[][] = {{369, 5}, {368, 2}};

    int rewardTableC[][] = {{369, 300}, {368, 2}};

    int mixed_spawn_list[][] = {{0, 6}, {0, 12}, {0, 10}, {0, 9}, {0, 200}};

    int twin_spawn_list[][] = {{0, 10}, {0, 9}};

    int escort_spawn_list[][] = {{0, 8}, {0, 11}};

    int flank_spawn_list[][] = {{0, 7}, {0, 11}};

    int anchorTable[][] = {{0, 0}, {0, 0}, {0, 0}, {368, 2}};
}
