/*
 * Fixed-capacity attachment storage whose capacity is read once from configuration when the class
 * loads; the per-file arrays and the per-frame arrays of three all use that capacity as their
 * first dimension.
 */
package message.mms;

import common.Config;

/**
 * 彩信附件：len/appBuff/name按文件存放(SMIL彩信)，
 * len2/appBuff2/name2按帧存放图片[0]、文本[1]、声音[2]，frame为每帧时长
 */
public class MmsAppendix {
	/**
	 * Parsed with Integer.parseInt, so a non-numeric setting makes class initialisation fail.
	 */
	private static int MAX_APPENDIX = Integer.parseInt(Config.getInstance().getMAX_APPENDIX());

	public int count = 0;

	public int[] len = new int[MAX_APPENDIX];
	public byte[][] appBuff = new byte[MAX_APPENDIX][];
	public String[] name = new String[MAX_APPENDIX];

	public int[][] len2 = new int[MAX_APPENDIX][3];
	public byte[][][] appBuff2 = new byte[MAX_APPENDIX][3][];
	public String[][] name2 = new String[MAX_APPENDIX][3];
	public String[] frame = new String[MAX_APPENDIX];
}
