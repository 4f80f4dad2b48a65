package cz.dorvezo.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * CPU features of the running machine as bits of the NDK cpu-features library, read from
 * /proc/cpuinfo before any native library is loaded.
 */
public class CpuFeatures {
    /** ANDROID_CPU_ARM_FEATURE_NEON */
    private static final int NEON = 4;

    /**
     * ARM kernels list the features on a "Features" line, where "asimd" is NEON on 64-bit ARM.
     * Other machines have no such line and get 0.
     */
    public static int getCpuFeatures() {
        int features = 0;
        try {
            BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    if (line.startsWith("Features")) {
                        List<String> names = Arrays.asList(line.substring(line.indexOf(':') + 1).trim().split("\\s+"));
                        if (names.contains("neon") || names.contains("asimd"))
                            features |= NEON;
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
        }
        return features;
    }
}
