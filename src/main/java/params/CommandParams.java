/*
 * Holds the text of a command to send, in the field cmd.
 */
package params;

public class CommandParams {
    // 指令
    public String cmd;
}
