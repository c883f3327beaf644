package com.arthenica.ffmpegkit;

import java.util.List;

/** Stand-in for FFmpegKit's session: the log of one ffmpeg run. */
public final class FFmpegSession {
    private final List<Log> allLogs;

    FFmpegSession(List<Log> allLogs) {
        this.allLogs = allLogs;
    }

    public List<Log> getAllLogs() {
        return allLogs;
    }
}
