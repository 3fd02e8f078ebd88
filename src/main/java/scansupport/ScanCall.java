package scansupport;

/**
 * One scan call from the page: an empty command shows the embedded view (at "top" or "bottom",
 * size in dp, pause in ms after each code); otherwise light, pause, resume, status or remove.
 */
public class ScanCall {
    public String command;
    public String position;
    public int size;
    public int delay;
}
