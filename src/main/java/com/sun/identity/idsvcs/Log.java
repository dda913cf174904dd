/*
 * Holds the four values of a log request as plain fields with no checks, so any of them may be
 * null: two Token values named app and subject, a log name and a message.
 */
package com.sun.identity.idsvcs;


public class Log {
    protected com.sun.identity.idsvcs.Token app;
    protected com.sun.identity.idsvcs.Token subject;
    protected java.lang.String logName;
    protected java.lang.String message;
    
    public Log() {
    }
    
    /**
     * Stores the references as given, so the Token objects stay shared with the caller.
     */
    public Log(com.sun.identity.idsvcs.Token app, com.sun.identity.idsvcs.Token subject, java.lang.String logName, java.lang.String message) {
        this.app = app;
        this.subject = subject;
        this.logName = logName;
        this.message = message;
    }
    
    public com.sun.identity.idsvcs.Token getApp() {
        return app;
    }
    
    public void setApp(com.sun.identity.idsvcs.Token app) {
        this.app = app;
    }
    
    public com.sun.identity.idsvcs.Token getSubject() {
        return subject;
    }
    
    public void setSubject(com.sun.identity.idsvcs.Token subject) {
        this.subject = subject;
    }
    
    public java.lang.String getLogName() {
        return logName;
    }
    
    public void setLogName(java.lang.String logName) {
        this.logName = logName;
    }
    
    public java.lang.String getMessage() {
        return message;
    }
    
    public void setMessage(java.lang.String message) {
        this.message = message;
    }
}
