package app.recorder;

public class ErrorReport {
    public ErrorReport(String str, String str2) {
        // Delegates with an empty third string.
        this(str, str2, "");
    }

    public ErrorReport(String str, String str2, String str3) {
    }
}
