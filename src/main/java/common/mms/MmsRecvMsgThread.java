/*
 * Reads inbound packets from the connection slot numbered threadID and routes each one by its
 * command id. run waits until Connect.status for the slot is nonzero and getChannel returns a
 * channel, then calls getMsg while the status is 2. getMsg reads the 12-byte header and choosePool
 * reads the body and dispatches it. Submit responses are paired with pending submits in Queue and
 * passed to MmsPool. Deliver and active-test packets produce EXT reply packets that are pooled for
 * the send thread to write. A failed read sets the reconnect flag and puts the status slot back to
 * 0.
 */
package common.mms;

import common.Config;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import message.EXT;
import message.MsgHead;
import message.mms.MmsDELIVER;
import message.mms.MmsSUBMIT;
import message.mms.MmsSUBMIT_RESP;

import org.apache.log4j.Logger;

public class MmsRecvMsgThread extends Thread {

    //静态对象
	private static Logger logger = Logger.getLogger(MmsRecvMsgThread.class);
	/**
	 * default_poolNum is the capacity limit for every pool below, and useSubmitResp decides
	 * whether submit responses are kept at all.
	 */
	private static Config config = Config.getInstance();
	
	/**
	 * Index into Connect.status and into the channels held by Connect, so it must be a valid slot
	 * number.
	 */
	private int threadID;
	//连接类
	private Connect conn = Connect.getInstance();
	
	//连接池
	private MmsPool msgPool = MmsPool.getInstance();
	
	private Queue queue = Queue.getInstance();
	//状态标记
	private MmsPowerFlag powerFlag = MmsPowerFlag.getInstance();
	
	
	public MmsRecvMsgThread(int threadID) {
		this.threadID = threadID;
	}
	
	public void run(){

	    SocketChannel channel = null;
	    // Parsed once and outside the try, so a non-numeric pool size ends the thread before the
	    // loop starts.
	    int containCount = Integer.parseInt(config.getDefault_poolNum());
	    while(powerFlag.getFlag() == 0){
	           try{
                    // Polls about once a second until the slot leaves status 0 and a channel
                    // exists, so the switch below never starts with a null channel.
                    while(channel == null){
                        try{
	                        Thread.sleep(1000);
	                        if(Connect.status[threadID] != 0){
                                channel = conn.getChannel(threadID);
	                        }
	                        Thread.sleep(30);
                        }catch(InterruptedException e){
	                       logger.warn(this,e);
	                    }
	            
	                }
	                // Fetched again on every pass, so reads use the channel getChannel returns now
	                // for this slot, not the one from the first connect.
	                channel = conn.getChannel(threadID);
				    // Status 0 and 1 only wait, 2 reads one packet, and 3 sets the power flag to
				    // 1, which ends the loop.
				    switch(Connect.status[threadID]){
					case 0:
	                    Thread.sleep(1000);
						break;
					case 1:
                        Thread.sleep(1000);
						break;
					case 2:
					    if(channel.isOpen()){
		                    getMsg(channel, containCount);
					    }
						break;
				case 3://断开连接
                    powerFlag.setFlag(1);
					break;
					default:
                        Thread.sleep(30);
						break;
				}
			} catch (Exception e){
				logger.error(this,e);
			}
		}
		
        // Only flag 1 exits the process; any other nonzero flag just lets the thread end.
        if(powerFlag.getFlag() == 1){
            System.exit(0);
        }
		
	}
	
	/**
	 * 获取下行消息，并放入相应的队列
	 * @param channel
	 */
	private void getMsg(SocketChannel channel, int containCount){
	    logger.debug(new StringBuffer("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@get Mms MsG was run").append(channel.isOpen()).toString());
        int nbytes;      
        ByteBuffer bb = null;
        try{
	        // Header is three 4-byte ints: length, command id, sequence number.
	        bb = ByteBuffer.allocate(12);
	        nbytes = channel.read(bb);
	        // The header may arrive in pieces, so reads continue until 12 bytes are in or a read
	        // returns 0 or -1; for example, reads of 5 then 7 leave position 12.
	        while(nbytes > 0 && bb.hasRemaining() && channel.read(bb) > 0){
	            nbytes = bb.position();//消息头可能分几次到达
	        }
	        bb.flip();

	        if(nbytes > 0){
	            // A partial header, such as 8 of 12 bytes, counts as a broken link: status 0 makes
	            // the send thread reconnect the slot.
	            if (nbytes != bb.capacity())
	            {
	                logger.warn(new StringBuffer("nbytes=")
	                .append(nbytes).append(", socket read error! head").toString());
	                powerFlag.setConnFlag(1);//断链重连标志
	                Connect.status[threadID] = 0;
	                return;
	            }
	            choosePool(channel,bb, containCount);

	        }else if (nbytes == 0){
                // Nothing to read yet, so the thread backs off for a second before the next pass.
                Thread.sleep(1000);
	            return;
	        }
	        else{
                powerFlag.setConnFlag(1);//断链重连标志
                Connect.status[threadID] = 0;

	        }
        }catch(Exception e){
            // Any I/O or parse error also marks the link as broken.
            powerFlag.setConnFlag(1);//断链重连标志
            Connect.status[threadID] = 0;
	        logger.error(this,e);     
        }
	}
	
	/**
	 * 获取下行消息包，并根据消息头放入相应的队列
	 * @param channel
	 */
	private void choosePool(SocketChannel channel,ByteBuffer bb, int containCount){
	    MsgHead head;
	    int nbytes;
        int readLen;//实际读取长度
        try{
    	    head = new MsgHead();
            // ByteBuffer reads big-endian, so the fields must arrive in network order.
            head.len = bb.getInt();
            head.commandid = bb.getInt();
            head.seqno = bb.getInt();
            bb = null;
            // The length counts the 12 header bytes. If it is 12 or less, no body is read and bb
            // stays null when passed on.
            if(head.len > 12){
                //读取包体
                bb = ByteBuffer.allocate(head.len - 12);
                nbytes = head.len - 12;
                // Each read fills a new buffer sized to what is still missing and is appended to
                // bb; for len 50 the body is 38 bytes, e.g. read 30 then 8. A read of 0 or -1
                // aborts as a broken link.
                while(nbytes != 0){
                    ByteBuffer inBb = ByteBuffer.allocate(nbytes);
                    readLen = channel.read(inBb);
                    
                    inBb.flip();
                    if(readLen > 0){
                        bb.put(inBb);
                        nbytes = nbytes - readLen;
                    }else{
                        logger.warn("socket read error! body");
                        powerFlag.setConnFlag(1);//断链重连标志
                        Connect.status[threadID] = 0;
                        return;
                    }
                }
                bb.flip();
            }
            // Unknown command ids are only logged and their body is discarded.
            switch (head.commandid)
            {
            case 0x80000002://测试包响应
        	    logger.debug("activeTestResp");
                break;
            case 0x80000006://提交响应
                dealSubmitResp(head, bb, containCount);
                break;
            case 2://测试包
        	    dealActiveTest(head, bb, containCount);
                break;
            case 7://上行deliver
        	    dealDeliver(head, bb, containCount, head.len);
                break;
            default:
                logger.error("收到错误格式消息！");
                break;
            }
        }catch(Exception e){
            logger.error(this,e);     
        }
	}
	
	private void dealSubmitResp(MsgHead head, ByteBuffer bb, int containCount){
	    // Body layout: one result byte, then two ints that together form the message id.
	    byte submitResult = bb.get();
	    int msgid1 =  bb.getInt();
	    int msgid2 =  bb.getInt();
	    //提交结果 0：成功
	    if(submitResult == 0){
	        // Removing by sequence number pairs this response with the submit sent under the same
	        // number. A non-zero result, or a sequence with no pending submit, is dropped without
	        // a log.
	        MmsSUBMIT mtGet = queue.getAndMoveSubmitSave(new Integer(head.getSeqno()));
		    if(mtGet != null){
				MmsSUBMIT_RESP submitResp = new MmsSUBMIT_RESP();
				submitResp.setHead(head);
				submitResp.setFromaddr(mtGet.getSenderAddress());
				submitResp.setTo(mtGet.getTo());
				submitResp.setSubject(mtGet.getSubject());
				submitResp.setSubmitResult(submitResult);
				// Both ints are joined as unpadded hex, e.g. 0x1A and 0x2B give "1a2b".
				submitResp.setSubmitReserve(Integer.toHexString(msgid1) + Integer.toHexString(msgid2));
				submitResp.setSendId(mtGet.getSendId());
                // The response is pooled only when there is room and useSubmitResp is "1". With
                // any other setting it is discarded, though the success log below still runs.
                if(msgPool.getSUBMITRespSize() < containCount){
                    if("1".equals(config.getUseSubmitResp())){
                        msgPool.addMmsSubmitResp(submitResp);
                    }
                }else{
                    logger.error("MmsSubmitRespPool was full !!! The message was throw.");
                }
                
	            logger.debug(new StringBuffer("MMS submit success:").append(submitResp.getSubmitReserve())
	            											.append(",").append(submitResp.getSubmitResult())
	            											.append(",").append(submitResp.getFromaddr())
	            											.append(",").append(submitResp.getTo())
	            											.append(",").append(submitResp.getSubject()).toString());
		    }
	    }
	}
	
	private void dealDeliver(MsgHead head, ByteBuffer bb, int containCount, int len){
	    try{
		MmsDELIVER mmsdeliver = new MmsDELIVER();	
		// Parsing uses the full packet length from the header, not just the body size.
		mmsdeliver.toDELIVER(bb, len);
		mmsdeliver.setHead(head);

		//下行deliver的包返回包
		EXT resp = new EXT();
		// Reply is 21 bytes: the 12-byte header, a zero result byte and eight zero bytes. It
		// echoes the deliver's sequence number.
		resp.head.len = 21;
		resp.head.commandid = 0x80000007;
		resp.head.seqno = head.seqno;
		
		bb = ByteBuffer.allocate(resp.head.len);
		bb.putInt(resp.head.len);
		bb.putInt(resp.head.commandid);
		bb.putInt(resp.head.seqno);
		bb.put((byte)0);
		bb.put(new byte[8]);
		bb.flip();
		
		resp.setBb(bb);
        // Reply and deliver are pooled separately, so either can be dropped when its own pool is
        // full while the other is kept.
        if(msgPool.getExtPoolSize() < containCount){
            msgPool.addEXT(resp);
        }else{
            logger.error("extPool was full !!!");
        }
        if(msgPool.getDeliverPoolSize() < containCount){
            msgPool.addMMSDELIVER(mmsdeliver);
            					
        }else{
            logger.error("deliverPool was full !!! The message was throw.");
        }
	    }catch(Exception e){
	        logger.error(this,e);     
	    }

	}
	
	private void dealActiveTest(MsgHead head, ByteBuffer bb, int containCount){
	    //回应上行Test包
	    EXT activeTestresp = new EXT();
	    // Header-only reply that echoes the test packet's sequence number; the incoming body is
	    // ignored.
	    activeTestresp.head.len = 12;
	    activeTestresp.head.commandid = 0x80000002;
	    activeTestresp.head.seqno = head.seqno;
	    
	    bb = ByteBuffer.allocate(activeTestresp.head.len);
		bb.putInt(activeTestresp.head.len);
	    bb.putInt(activeTestresp.head.commandid);
	    bb.putInt(activeTestresp.head.seqno);
	    bb.flip();
	    
	    activeTestresp.setBb(bb);
	    if(msgPool.getExtPoolSize() < containCount){
	        msgPool.addEXT(activeTestresp);
	    }else{
	        logger.debug("extPool was full !!!");
	    }
	}
}
