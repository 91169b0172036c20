/*
 * Carries the outcome of an SDK operation: a success flag that the task classes branch on, a
 * user-facing message and optional error text. It also has a status code and result id that only
 * the setters fill. Each static factory pairs a fixed state with a fixed message, and loged
 * reports true, so an already-logged-in case reaches protocolSuccess in the tasks. Being
 * Serializable, it can be placed in a Bundle or Intent extra.
 */
package com.zenmelia.imsdk.result;

import java.io.Serializable;

public class IMResult implements Serializable{
    
	private static final long serialVersionUID = 1L;
	private boolean state;
    /**
     * Stays 0 unless setStatecode is called, because no constructor or factory sets it.
     */
    private int statecode;
    private String message;
    private String error;
    /**
     * Null until setResultid is called, because no constructor or factory fills it.
     */
    private String resultid;

	public static IMResult successResult(){
	    return new IMResult(true, "success");
	}
	
	public static IMResult noImdomainResult(){
	    return new IMResult(false, "你调皮了，把域丢了");
	}
	
	public static IMResult connetFail(String error){
	    return new IMResult(false, "连接失败服务器失败",error);
	}
	
	public static IMResult loged(String error){
	    return new IMResult(true, "您已经登录",error);
	}
	
	public static IMResult logingfail(String error){
	    return new IMResult(false, "登录失败，用户名或密码错误",error);
	}
	
	public static IMResult registfaile(String error){
	    return new IMResult(false, "注册失败",error);
	}
	
	public static IMResult unknowError(String error){
	    return new IMResult(false, "操作失败",error);
	}
    
    public IMResult() {
    }

    /**
     * Leaves the error null; successResult and noImdomainResult build through this form.
     */
    public IMResult(boolean state, String message) {
        super();
        this.state = state;
        this.message = message;
    }
    
    public IMResult(boolean state, String message, String error) {
        super();
        this.state = state;
        this.message = message;
        this.error = error;
    }

    public boolean isState() {
        return state;
    }

    public int getStatecode() {
        return statecode;
    }

    public String getMessage() {
        return message;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public void setStatecode(int statecode) {
        this.statecode = statecode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getResultid() {
		return resultid;
	}

	public void setResultid(String resultid) {
		this.resultid = resultid;
	}

}
