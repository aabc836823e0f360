/*
 * Holds one image folder's name, its image count, and its image entries.
 */
package com.jalrirel.xms.ui.imgs.util;

import java.util.List;

public class ImageBucket 
{
	/** 
	 * 存文件夹中图片数量 
	 */
	public int count = 0;

	/** 
	 * 文件夹的名称 
	 */
	public String bucketName;
	
	/**
	 * 
	 * 保存的文件夹中的图片信息
	 */
	public List<ImageItem> imageList;
}
