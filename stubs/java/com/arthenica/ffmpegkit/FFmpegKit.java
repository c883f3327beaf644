package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for FFmpegKit, which no registry serves: execute runs this machine's ffmpeg with the
 * command's arguments (split at white space) and keeps its log in the pieces that FFmpeg logs it
 * in: a metadata key, then its value; "Duration: ", then the time; ", bitrate: ", then "N kb/s".
 */
public final class FFmpegKit {
    private static final Pattern METADATA = Pattern.compile("(\\s+[^:]*: )(.*)");

    private FFmpegKit() {
    }

    public static FFmpegSession execute(String command) {
        List<String> arguments = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin"));
        arguments.addAll(Arrays.asList(command.trim().split("\\s+")));
        List<Log> logs = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                for (String piece : pieces(line)) logs.add(new Log(piece));
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            logs.add(new Log(e.toString()));
        }
        return new FFmpegSession(logs);
    }

    static List<String> pieces(String line) {
        if (line.trim().startsWith("Duration:")) return Arrays.asList(line.split("(?<=: )|(?=, )"));
        Matcher metadata = METADATA.matcher(line);
        if (metadata.matches()) return Arrays.asList(metadata.group(1), metadata.group(2));
        return List.of(line);
    }
}
