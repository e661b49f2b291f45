/*
 * Holds fourteen int constants that name arrays by number. They form seven pairs, each a Keys or
 * Entries field followed by a Values field. The numbers run one apart from 2130903041 to
 * 2130903054 in declaration order, so the two members of a pair are always adjacent.
 */
package app.res.ids;

/**
 * ids of some arrays used in this project
 */
public final class ArrayIds {
    public static final int audioSourceKeys = 2130903041;
    public static final int audioSourceValues = 2130903042;
    /**
     * bitrate is the only pair whose first member ends in Entries instead of Keys. Its numbers,
     * 2130903043 and 2130903044, are still adjacent like the other pairs.
     */
    public static final int bitrateEntries = 2130903043;
    public static final int bitrateValues = 2130903044;
    public static final int channelConfigKeys = 2130903045;
    public static final int channelConfigValues = 2130903046;
    public static final int dateFormatsKeys = 2130903047;
    public static final int dateFormatsValues = 2130903048;
    public static final int micTuningKeys = 2130903049;
    public static final int micTuningValues = 2130903050;
    public static final int qualityKeys = 2130903051;
    public static final int qualityValues = 2130903052;
    public static final int sampleRateKeys = 2130903053;
    public static final int sampleRateValues = 2130903054;
}
