package cz.jalmenex.meddi;

//radek zpravy s poradovym cislem, aby bylo mozne urcit, ktera zprava je novejsi
final class TimestampedLine {

    private final long timestamp;

    private final String line;

    TimestampedLine(long timestamp, String line) {
        this.timestamp = timestamp;
        this.line = line;
    }

    long getTimestamp() {
        return timestamp;
    }

    String getLine() {
        return line;
    }
}
