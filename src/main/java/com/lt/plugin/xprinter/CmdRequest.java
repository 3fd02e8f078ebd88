package com.lt.plugin.xprinter;

import java.util.List;

/** The JSON params of XPrinter.writePos58/76/80 and writeTSC (read by Gson). */
public class CmdRequest {
    public List<CmdItem> cmds;

    public static class CmdItem {
        /** The name of a command method. */
        public String cmd;
        /** Its arguments as JSON values: numbers, strings. */
        public Object[] arg;
    }
}
