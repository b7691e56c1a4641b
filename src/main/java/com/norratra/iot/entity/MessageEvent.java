/*
 * Generic event that carries an operation string plus an optional class tag, a typed payload and
 * two int/string value pairs. The static isMatch helpers let a receiver check whether an event
 * targets a given class and operation. Values are set through the constructors or setters and read
 * back unchanged.
 */
package com.norratra.iot.entity;

public class MessageEvent<T> {
    private Class cls;
    /**
     * Defaults to an empty string, so an event built with the no-arg constructor has a non-null
     * operation. The other constructors and setOperation can still store null.
     */
    private String operation="";
    private T extra;
    private int intVal;
    private String strVal;

    private int intVal2;
    private String strVal2;

    public MessageEvent(){}

    public MessageEvent(String operation) {
        this.operation = operation;
    }

    public MessageEvent(String operation, String strVal) {
        this.strVal = strVal;
        this.operation = operation;
    }

    public MessageEvent(Class cls, String operation) {
        this.cls = cls;
        this.operation = operation;
    }

    public Class getCls() {
        return cls;
    }

    public void setCls(Class cls) {
        this.cls = cls;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public T getExtra() {
        return extra;
    }

    public void setExtra(T extra) {
        this.extra = extra;
    }

    public int getIntVal() {
        return intVal;
    }

    public void setIntVal(int intVal) {
        this.intVal = intVal;
    }

    public String getStrVal() {
        return strVal;
    }

    public void setStrVal(String strVal) {
        this.strVal = strVal;
    }

    public int getIntVal2() {
        return intVal2;
    }

    public void setIntVal2(int intVal2) {
        this.intVal2 = intVal2;
    }

    public String getStrVal2() {
        return strVal2;
    }

    public void setStrVal2(String strVal2) {
        this.strVal2 = strVal2;
    }

    public static boolean isMatch(Class cls, String op, MessageEvent messageEvent){
        return isMatchCls(cls, messageEvent) && isMatchOp(op, messageEvent);
    }

    public static boolean isMatchCls(Class cls, MessageEvent messageEvent){
        // Compares by reference, so a null cls never matches, even against an event whose cls is
        // also null.
        return cls != null && cls == messageEvent.getCls();
    }

    public static boolean isMatchOp(String op, MessageEvent messageEvent){
        return op != null && messageEvent.getOperation() != null && op.equals(messageEvent.getOperation());
    }
}
