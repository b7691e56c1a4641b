package com.norratra.iot.entity;

public class DeviceCommand {
    /**
     * 报文格式：包头 FAFA + 命令 + 长度 + 数据 + 包尾 AFAF
     */

    private static final String HEAD = "FAFA";
    private static final String TAIL = "AFAF";

    /**
     * 控制命令部分
     */
    private static final String CONTROL_COMMAND = "03";
    private static final String CONTROL_COMMAND_LEN = "01";
    // FAFA	03	01	01	AFAF	静音
    // FAFA	03	01	02	AFAF	试一试
    // FAFA	03	01	03	AFAF	打开阀门
    // FAFA	03	01	04	AFAF	关闭阀门
    // FAFA	03	01	11	AFAF	打开窗帘
    // FAFA	03	01	12	AFAF	关闭窗帘
    // FAFA	03	01	13	AFAF	停止窗帘
    // 静音命令
    public static final String SILENCE_COMMAND_EXECUTED = "01";
    /**
     * The executed feedback codes reuse the same byte as the control code, so a caller can compare
     * the returned level with the command it sent.
     */
    private static final String COMMAND_SILENCE = "01";

    // 试一试命令
    public static final String TEST_COMMAND_EXECUTED = "02";
    private static final String COMMAND_TEST = "02";

    // 打开阀门命令
    public static final String OPEN_VALVE_COMMAND_EXECUTED = "03";
    private static final String COMMAND_OPEN_VALVE = "03";

    // 关闭阀门命令
    public static final String CLOSE_VALVE_COMMAND_EXECUTED = "04";
    private static final String COMMAND_CLOSE_VALVE = "04";

    // 打开窗帘命令
    public static final String OPEN_CURTAIN_EXECUTED = "11";
    private static final String COMMAND_OPEN_CURTAIN = "11";

    // 关闭窗帘命令
    public static final String CLOSE_CURTAIN_EXECUTED = "12";
    private static final String COMMAND_CLOSE_CURTAIN = "12";

    // 停止窗帘命令
    public static final String STOP_CURTAIN_EXECUTED = "13";
    private static final String COMMAND_STOP_CURTAIN = "13";

    /**
     * 反馈命令部分
     */
    private static final String FEEDBACK = "83";
    /**
     * Feedback frames differ from control frames only in the command byte, 83 instead of 03.
     */
    private static final String FEEDBACK_LEN = "01";
    // FAFA	83	01	01	AFAF	静音指令可以执行
    // FAFA	83	01	02	AFAF	试一试指令可以执行
    // FAFA	83	01	03	AFAF	打开阀门指令可以执行
    // FAFA	83	01	04	AFAF	关闭阀门指令可以执行
    // FAFA	83	01	11	AFAF	打开窗帘指令可以执行
    // FAFA	83	01	12	AFAF	关闭窗帘指令可以执行
    // FAFA	83	01	13	AFAF	停止窗帘指令可以执行

    // FAFA	83	01	81	AFAF	静音指令不能执行
    // FAFA	83	01	82	AFAF	试一试指令不能执行
    // FAFA	83	01	83	AFAF	打开阀门指令不能执行
    // FAFA	83	01	84	AFAF	关闭阀门指令不能执行

    /**
     * 对应关系：
     *1.静音（执行）：终端报文：FAFA	83	01	01	AFAF；未执行报文：FAFA	83	01	81	AFAF
     *2.试一试（执行）：终端报文：FAFA	83	01	02	AFAF；未执行报文：FAFA	83	01	82	AFAF
     *3.打开阀门（执行）：终端报文：FAFA	83	01	03	AFAF；未执行报文：FAFA	83	01	83	AFAF
     *4.关闭阀门（执行）：终端报文：FAFA	83	01	04	AFAF；未执行报文：FAFA	83	01	84	AFAF
     *
     * executed=执行
     * not execute=不执行
     */
    // 静音命令不执行
    public static final String SILENCE_COMMAND_NOT_EXECUTE = "81";
    // 试一试命令不执行
    public static final String TEST_COMMAND_NOT_EXECUTE = "82";
    // 打开阀门命令不执行
    public static final String OPEN_VALVE_COMMAND_NOT_EXECUTE = "83";
    // 关闭阀门命令不执行
    public static final String CLOSE_VALVE_COMMAND_NOT_EXECUTE = "84";

    /**
     * 命令应答部分
     * FAFA	01	01	02	AFAF	准备
     * FAFA	01	01	01	AFAF	预热
     * FAFA	01	01	03	AFAF	报警
     * FAFA	01	01	04	AFAF	故障
     * FAFA	01	01	05	AFAF	试一试中
     * FAFA	01	01	06	AFAF	校准
     */
    // 报告状态部分字段
    private static final String REPORT_STATUS_FROM_DEVICE_LEN = "01";
    private static final String REPORT_STATUS_FROM_DEVICE = "01";
    // 准备状态
    public static final String STATUS_OK = "02";
    // 预热状态
    public static final String STATUS_PREPARE = "01";
    // 报警状态
    public static final String STATUS_ALARM = "03";
    // 故障状态
    public static final String STATUS_FAIL = "04";
    // 试一试状态
    public static final String STATUS_TEST= "05";
    // 校准状态
    public static final String STATUS_CALIBRATION = "06";

    /**
     * Plain concatenation. length is passed in, not computed, so it must match data's byte count;
     * every caller here passes one data byte with "01". Example: silence() gives
     * "FAFA"+"03"+"01"+"01"+"AFAF" = "FAFA030101AFAF".
     */
    private static String make(String command, String length, String data){
        return HEAD + command + length + data + TAIL;
    }

    /**
     * 命令发送部分
     * 获得静音命令
     */
    public static String silence(){
        return make(CONTROL_COMMAND, CONTROL_COMMAND_LEN, COMMAND_SILENCE);
    }

    // 获得试一试命令
    public static String test(){
        return make(CONTROL_COMMAND, CONTROL_COMMAND_LEN, COMMAND_TEST);
    }

    // 获得打开阀门命令
    public static String openValve(){
        return make(CONTROL_COMMAND, CONTROL_COMMAND_LEN, COMMAND_OPEN_VALVE);
    }

    // 获得关闭阀门命令
    public static String closeValve(){
        return make(CONTROL_COMMAND, CONTROL_COMMAND_LEN, COMMAND_CLOSE_VALVE);
    }

    // 获得打开窗帘命令
    public static String openCurtain(){
        return make(CONTROL_COMMAND, CONTROL_COMMAND_LEN, COMMAND_OPEN_CURTAIN);
    }

    // 获得关闭窗帘命令
    public static String closeCurtain(){
        return make(CONTROL_COMMAND, CONTROL_COMMAND_LEN, COMMAND_CLOSE_CURTAIN);
    }

    // 获得停止窗帘命令
    public static String stopCurtain(){
        return make(CONTROL_COMMAND, CONTROL_COMMAND_LEN, COMMAND_STOP_CURTAIN);
    }

    /**
     * 接收命令部分
     * 判断命令是否可以执行
     * @return 返回可执行的level
     */
    public static String judgeExecuteStatus(String recvData){
        // Returns "" for null input and for any frame not listed, so callers must treat "" as "no
        // match", not as a level.
        String executable = "";
        if(recvData != null){
            // The match is an exact, case-sensitive string compare of the whole frame. Lowercase
            // hex, spaces or extra bytes all fall through to "". Example: "FAFA830101AFAF" gives
            // "01".
            if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, SILENCE_COMMAND_EXECUTED))){
                executable = SILENCE_COMMAND_EXECUTED;  // 静音可以执行
            }else if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, TEST_COMMAND_EXECUTED))){
                executable = TEST_COMMAND_EXECUTED;  // 试一试可以执行
            }else if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, OPEN_VALVE_COMMAND_EXECUTED))){
                executable = OPEN_VALVE_COMMAND_EXECUTED; // 打开阀门可以执行
            }else if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, CLOSE_VALVE_COMMAND_EXECUTED))){
                executable = CLOSE_VALVE_COMMAND_EXECUTED; // 关闭阀门可以执行
            }else if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, SILENCE_COMMAND_NOT_EXECUTE))){
                executable = SILENCE_COMMAND_NOT_EXECUTE; // 静音不可以执行
            }else if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, TEST_COMMAND_NOT_EXECUTE))){
                executable = TEST_COMMAND_NOT_EXECUTE; // 试一试不可以执行
            }else if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, OPEN_VALVE_COMMAND_NOT_EXECUTE))){
                executable = OPEN_VALVE_COMMAND_NOT_EXECUTE; // 打开阀门不可以执行
            }else if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, CLOSE_VALVE_COMMAND_NOT_EXECUTE))){
                executable = CLOSE_VALVE_COMMAND_NOT_EXECUTE; // 关闭阀门不可以执行
            }else if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, OPEN_CURTAIN_EXECUTED))){
                executable = OPEN_CURTAIN_EXECUTED; // 打开窗帘可以执行
            }else if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, CLOSE_CURTAIN_EXECUTED))){
                executable = CLOSE_CURTAIN_EXECUTED; // 关闭窗帘可以执行
            }else if(recvData.equals(make(FEEDBACK, FEEDBACK_LEN, STOP_CURTAIN_EXECUTED))){
                executable = STOP_CURTAIN_EXECUTED; // 停止窗帘可以执行
            }
        }
        return executable;
    }

    /**
     * 判断设备返回的状态
     * @return status level
     */
    public static String judgeResultStatus(String recvData){
        // Same contract as judgeExecuteStatus: "" for null or an unknown frame, otherwise the
        // status byte.
        String status = "";
        if(recvData != null){
            // The expected OK frame is "FAFA" + "01" + "01" + "02" + "AFAF" = "FAFA010102AFAF".
            // Each frame differs in exactly one byte, so the order of these checks does not change
            // the result.
            if(recvData.equals(make(REPORT_STATUS_FROM_DEVICE_LEN, REPORT_STATUS_FROM_DEVICE, STATUS_OK))){
                status = STATUS_OK;  // ok准备
            }else if(recvData.equals(make(REPORT_STATUS_FROM_DEVICE_LEN, REPORT_STATUS_FROM_DEVICE, STATUS_PREPARE))){
                status = STATUS_PREPARE;  // 预热
            }else if(recvData.equals(make(REPORT_STATUS_FROM_DEVICE_LEN, REPORT_STATUS_FROM_DEVICE, STATUS_ALARM))){
                status = STATUS_ALARM;  // 报警
            }else if(recvData.equals(make(REPORT_STATUS_FROM_DEVICE_LEN, REPORT_STATUS_FROM_DEVICE, STATUS_FAIL))){
                status = STATUS_FAIL;  // 故障
            }else if(recvData.equals(make(REPORT_STATUS_FROM_DEVICE_LEN, REPORT_STATUS_FROM_DEVICE, STATUS_TEST))){
                status = STATUS_TEST;  // 试一试中
            }else if(recvData.equals(make(REPORT_STATUS_FROM_DEVICE_LEN, REPORT_STATUS_FROM_DEVICE, STATUS_CALIBRATION))){
                status = STATUS_CALIBRATION;  // 校准
            }
        }
        return status;
    }
}
