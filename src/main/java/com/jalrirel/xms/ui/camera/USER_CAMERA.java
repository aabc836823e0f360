/*
 * Holds the settings and the result of one camera or album image request: result type, crop size,
 * minimum source size, maximum output size and compression quality. The no-argument and int
 * constructors fill defaults through init, and the setters then override single values, most of
 * them storing absolute values. The Bundle constructor rebuilds an instance from a Bundle that
 * carries a serialized USER_CAMERA under "USER_CAMERA_RESULT" and the result under
 * "USER_CAMERA_RESULT_DATA". getResultData returns either the path or the bitmap, chosen by the
 * result type.
 */
package com.jalrirel.xms.ui.camera;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.Serializable;

public class USER_CAMERA implements Serializable {
    private static final long serialVersionUID = -2199567286992152040L;
    /**
     * 保存--质量
     */
    private int _compressQuality;
    /**
     * 保存--质量-默认
     */
    private int compressQualityDefault = 80;
    /**
     * 是否自定义裁剪区域 true是，false否,默认false
     */
    private boolean _cropAreaFixed;
    private int _cropHeight;
    private int _cropWidth;
    private int _defaultChooseMedia;
    /**
     * 结果数据-bitmap
     */
    private Bitmap _resultDataBitmap;
    /**
     * 结果数据-Path，同时也是保存文件路径
     */
    private String _resultDataPath;
    /**
     * 是否对结果进行裁剪
     */
    private boolean _hasToDoCrop;
    /**
     * 源图片的-缩放图片尺寸:不能小于宽 ，高 ，默认100
     */
    private int _srcMinHeight;
    private int _srcMinWidth;
    /**
     * 输出图片大小:最大宽 高
     */
    private int _outMaxHeight;
    private int _outMaxWidth;
    /**
     * 输出的图片是否需要根据输入的实际长宽适当缩放，默认false
     */
    private boolean _outImageCompress;
    /**
     * 结果类型：返回路径或返回bitmap
     */
    private int _resultType;
    /**
     * Result type values: with resultFilePath, getResultData and the Bundle constructor use the
     * path, and with any other value they use the bitmap.
     */
    public static final int resultFilePath = 1;
    public static final int resultBitmap = 2;
    /**
     * Values for setChooseMedia; init starts with CHOOSE_DEFAULT.
     */
    public static final int CHOOSE_DEFAULT = 0;
    public static final int CHOOSE_CAMERA = 1;
    public static final int CHOOSE_ALUMB = 2;

    public USER_CAMERA() {
	// Without an argument the result is delivered as a bitmap.
	init(resultBitmap);
    }

    public USER_CAMERA(int resultType) {
	init(resultType);
    }

    /**
     * 将USER_CAMERA 序列化后，执行此，解析USER_CAMERA
     */
    public USER_CAMERA(Bundle bundle) {
	initFromBundle(bundle);
    }

    public void setResultType(int resultType) {
	// The sign is dropped, so -1 is stored as 1 (resultFilePath); any value other than 1 still
	// selects the bitmap in getResultData.
	this._resultType = Math.abs(resultType);
    }

    /**
     * 设置截取的尺寸大小
     */
    public void setCropSize(int cropWidth, int cropHeight) {
	// Negative sizes are made positive, e.g. (-300, 200) stores 300 x 200; this call also switches
	// on the fixed crop area, which no setter switches off again.
	this._cropWidth = Math.abs(cropWidth);
	this._cropHeight = Math.abs(cropHeight);
	this._cropAreaFixed = true;// 自定义位true
    }

    /**
     * 设置最终输出的尺寸，并开启输出图片缩放
     */
    public void setOutImageSize(int maxOutWidth, int maxOutHeight) {
	this._outMaxWidth = Math.abs(maxOutWidth);
	this._outMaxHeight = Math.abs(maxOutHeight);
	// Only this call switches output scaling on; init leaves it off with 0 x 0 as the maximum
	// size.
	this._outImageCompress = true;
    }

    /**
     * 设置源文件尺寸
     */
    public void setSrcMinSize(int srcMinWidth, int srcMinHeight) {
	this._srcMinWidth = Math.abs(srcMinWidth);
	this._srcMinHeight = Math.abs(srcMinHeight);
    }

    /**
     * 压缩质量
     */
    public void setCompressQuality(int quality) {
	// e.g. -90 is stored as 90; no upper bound is applied.
	_compressQuality = Math.abs(quality);
    }

    public void setSaveFilePath(String path) {
	// In path mode this same field is what getResultData returns.
	this._resultDataPath = path;
    }

    public void setHasDoCrop(boolean isDoCrop) {
	this._hasToDoCrop = isDoCrop;
    }

    public void setChooseMedia(int choose) {
	this._defaultChooseMedia = choose;
    }

    public int getResultType() {
	return this._resultType;
    }

    public int getCropWidth() {
	return _cropWidth;
    }

    public int getCropHeight() {
	return _cropHeight;
    }

    public boolean getCropAreaFixed() {
	return _cropAreaFixed;
    }

    public int getSrcMinWidth() {
	return _srcMinWidth;
    }

    public int getSrcMinHeight() {
	return _srcMinHeight;
    }

    public int getOutMaxWidth() {
	return _outMaxWidth;
    }

    public int getOutMaxHeight() {
	return _outMaxHeight;
    }

    public boolean getOutCompress() {
	return _outImageCompress;
    }

    public int getCompressQuality() {
	return _compressQuality;
    }

    public String getSaveFilePath() {
	return _resultDataPath;
    }

    public boolean getHasDoCrop() {
	return this._hasToDoCrop;
    }

    public int getChooseMedia() {
	return this._defaultChooseMedia;
    }

    /**
     * Only resultFilePath returns the path. Every other type returns the bitmap, which may be null.
     */
    public Object getResultData() {
	if (resultFilePath == this._resultType) {
	    return this._resultDataPath;
	} else {
	    return this._resultDataBitmap;
	}
    }

    private void init(int resultType) {
	this._resultType = resultType;
	this._resultDataPath = null;
	this._resultDataBitmap = null;
	// Defaults: cropping on, no fixed crop area (0 x 0), source at least 100 x 100, no output
	// scaling, no result data yet.
	this._hasToDoCrop = true;
	this._defaultChooseMedia = CHOOSE_DEFAULT;
	this._cropHeight = 0;
	this._cropWidth = 0;
	this._srcMinHeight = 100;
	this._srcMinWidth = 100;
	this._outMaxHeight = 0;
	this._outMaxWidth = 0;
	this._outImageCompress = false;// 图片缩放
	this._cropAreaFixed = false;// 裁剪区域是否自定义
	// compressQualityDefault's initializer runs before any constructor body, so it is already 80
	// when init reads it here.
	this._compressQuality = compressQualityDefault;
    }

    /**
     * 初始化
     */
    private void initFromBundle(Bundle bundle) {
	// Precondition: the Bundle holds a USER_CAMERA under this key; a missing entry leaves _in null
	// and the next line throws.
	USER_CAMERA _in = (USER_CAMERA) bundle
		.getSerializable("USER_CAMERA_RESULT");
	// init resets every field first, so both result fields start null and only one of them is
	// filled below.
	init(_in.getResultType());
	this._cropWidth = _in.getCropWidth();
	this._cropHeight = _in.getCropHeight();
	this._hasToDoCrop = _in.getHasDoCrop();
	this._defaultChooseMedia = _in.getChooseMedia();
	this._srcMinWidth = _in.getSrcMinWidth();
	this._srcMinHeight = _in.getSrcMinHeight();
	this._outMaxWidth = _in.getOutMaxWidth();
	this._outMaxHeight = _in.getOutMaxHeight();
	this._cropAreaFixed = _in.getCropAreaFixed();
	this._outImageCompress = _in.getOutCompress();
	// The settings are copied one by one; the copy's save path is not taken over, because the path
	// comes only from the result data key.
	this._compressQuality = _in.getCompressQuality();
	// 设置结果数据类型
	if (resultFilePath == this._resultType) {
	    // Path mode reads a String, and any other type reads a Parcelable bitmap under the same
	    // key.
	    this._resultDataPath = bundle
		    .getString("USER_CAMERA_RESULT_DATA");
	} else {
	    this._resultDataBitmap = bundle
		    .getParcelable("USER_CAMERA_RESULT_DATA");
	}
    }

    @Override
    public String toString() {
	// Builds a single-line dump ending in a newline, including the bitmap's own toString.
	StringBuffer sb = new StringBuffer("{USER_CAMERA:");
	sb.append(" resultType=" + this._resultType);
	sb.append(" cropWidth=" + _cropWidth);
	sb.append(" cropHeight=" + _cropHeight);
	sb.append(" srcMinWidth=" + _srcMinWidth);
	sb.append(" srcMinHeight=" + _srcMinHeight);
	sb.append(" hasToDoCrop=" + this._hasToDoCrop);
	sb.append(" chooseMedia=" + _defaultChooseMedia);
	sb.append(" outMaxWidth=" + _outMaxWidth);
	sb.append(" outMaxHeight=" + _outMaxHeight);
	sb.append(" outImageCompress=" + _outImageCompress);
	sb.append(" compressQuality=" + _compressQuality);
	sb.append(" resultDataPath=" + this._resultDataPath);
	sb.append(" resultDataBitmap=" + this._resultDataBitmap);
	sb.append("}\n");
	return sb.toString();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
	return super.clone();
    }

}
