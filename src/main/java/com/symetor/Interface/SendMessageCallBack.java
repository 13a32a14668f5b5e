/*
 * Receives typed text, named function keys and shift events from the key handler.
 */
package com.symetor.Interface;

public  interface SendMessageCallBack
{
    //处理键盘输入
    void sendText(String text);

    //处理键盘上的功能键
    void sendFun(String function);

    void sendshift();
}
