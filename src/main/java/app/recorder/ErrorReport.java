package app.recorder;

public class ErrorReport {
    public ErrorReport(String category, String action) {
        // Delegates with an empty label.
        this(category, action, "");
    }

    public ErrorReport(String category, String action, String label) {
    }
}
