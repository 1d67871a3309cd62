package com.valledex.sqlite;

public class Init extends BaseResponse {
	/**
	 * update:<br>
	 * filePath 安装文件地址<br>
	 * fileSize 更新文件大小（字节）
	 */
	public static class InitDetail{
		public String imageUrlPrefix;
		public String email, tel, weixin, weibo;
		public String webUrl, coorperationUrl, aboutUrl;
		/**
		 * update:<br>
		 * filePath 安装文件地址<br>
		 * fileSize 更新文件大小（字节）<br>
		 * isForce 是否强制更新<br>
		 * modifyDes 更新修改说明<br>
		 * version 版本号
		 */
		public Update update;
	}

	/**
	 * Fields of the update block described on InitDetail.update; isForce is an int flag.
	 */
	public static class Update {
		public String filePath,modifyDes, version;
		public int isForce;
		public long fileSize;
	}
	
	public InitDetail detail;
}
