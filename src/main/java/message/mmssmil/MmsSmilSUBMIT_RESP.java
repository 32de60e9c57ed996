package message.mmssmil;

import message.mms.MmsSUBMIT_RESP;

/**
 * SMIL彩信提交响应，与彩信提交响应相同
 */
public class MmsSmilSUBMIT_RESP extends MmsSUBMIT_RESP {
}
