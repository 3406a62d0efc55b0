/*
 * Builds random numeric codes; getCode returns 4 digits when given 4 and 6 digits for any other
 * value.
 */
package com.zalmevik.property.utils;

/**
 * 生成随机数字的工具类
 * 
 */
public class RandomCodeUtil {
	/**
	 * 获取不同位数的随机码
	 * 
	 * @param digits
	 *            随机码位数，如6位或4位随机数，传入参数只能是6或4
	 * @return 不同位数的随机数
	 */
	public String getCode(int digits) {
		if (digits == 4) {
			return getFourCode();
		} else {
			return getSixCode();
		}
	}

	/**
	 * 获取4位随机码
	 * 
	 * @return
	 */
	public String getFourCode() {
		String code = "";
		int num = 0;
		double d = Math.random();
		// d in [0,1) maps to 1000..9999, so the code never has a leading zero; d = 0.5 gives 5.5 *
		// 1000 = 5500.
		num = (int) ((d * 9 + 1) * 1000);
		code += num;
		return code;
	}

	/**
	 * 获取6位随机码
	 * 
	 * @return
	 */
	public String getSixCode() {
		String code = "";
		int num = 0;
		double d = Math.random();
		num = (int) ((d * 9 + 1) * 100000);
		code += num;
		return code;
	}
}
