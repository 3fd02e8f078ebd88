package com.renmedex.netumsdk;

/**
 * 主要功能接口
 */
public interface MainRenmedexInterface {
    /**
     * 发送指令
     * @param command 指令
     *
     */
     void sendCommand(String command);


}
