/*
 * Holds one M_CONFIG row as four strings, read and written by m_configDao; salt, dataPassword and
 * iv must be non-null before storing because that DAO binds them without a null check.
 */
package com.lanlaro.lite.orm;

public class MConfig {

	private String key;
	private String salt;
	private String dataPassword;
	private String iv;

	public MConfig() {
	}

	public MConfig(String key, String salt, String dataPassword, String iv) {
		this.key = key;
		this.salt = salt;
		this.dataPassword = dataPassword;
		this.iv = iv;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public String getDataPassword() {
		return dataPassword;
	}

	public void setDataPassword(String dataPassword) {
		this.dataPassword = dataPassword;
	}

	public String getIv() {
		return iv;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

}
