/*
 * Builds and parses the byte messages sent to and received from a proxy server. addHeader puts a
 * fixed 8-byte routing header in front of raw data. The create methods fill a PacketStructure work
 * buffer with attributes and trim it to the length read from bytes 2–3. processProvResponse reads
 * a reply and stores the id it carries in the static clientId, which every later create call
 * embeds, so a response should be processed before app-data or first packets are built.
 */
package com.mirelin.Tunnel;

import android.util.Log;

import java.util.Arrays;

import opt.log.OmLogger;
import opt.packet.Packet;

import mirelin.hu.blint.ssldroid.TcpProxyServerThread;

public class Information{

	/**
	 * Starts at 0 and changes only when a type-4 response carries a type-1 attribute.
	 */
	public static int clientId=0;
	
	// Prepends an 8-byte header: IPv4 octets, port (big-endian), protocol, action
	public static byte[] addHeader(byte[] data,String serverIp,int serverPort,int protocol, int action){
		byte[] protocolInfo=null;

		try
		{
			OmLogger.logger.info("Stuffing SIP Proxy Header");
			OmLogger.logger.info("Original Length : "+data.length);
			OmLogger.logger.info("IsFirstPacket : "+TcpProxyServerThread.isFirstPacket);
			// The extra 8 bytes hold exactly four octets plus port, protocol and action; an
			// address with a different number of parts shifts where the data starts.
			protocolInfo=new byte[data.length + 8];
			int i = 0,j;

			// Each part is parsed as a decimal number; a non-numeric part throws, and the method
			// then returns null.
			String [] serverip = serverIp.split("\\.");

			for(j = 0; j < serverip.length; j++)
			{	
				int address = Integer.parseInt(serverip[j]);
				protocolInfo[i]= (byte) (address & 0xFF);
				i++;
			}
			int port =serverPort;
			protocolInfo[i] = (byte) ((port >> 8) & 0xFF);
			i++;
			protocolInfo[i] = (byte) (port & 0xFF);
			i++;
			protocolInfo[i] = (byte) (protocol & 0xFF);
			i++;
			protocolInfo[i] =(byte) (action & 0xFF);
			i++;
			OmLogger.logger.info("Value of i : "+i);
			
			if(action == 3)
			{
				OmLogger.logger.debug("ng","ACTION_FORWARD");
			}
				
		
			System.arraycopy(data, 0, protocolInfo, i, data.length);

			OmLogger.logger.info("Length of data copied: " + data.length + " bytes");
			OmLogger.logger.info("Final Length : "+protocolInfo.length);

		}catch(Exception e){
			// Any failure, including a null argument, yields null rather than a partial array, so
			// callers must check the result.
			OmLogger.logger.info("Add Header Exception:"+Log.getStackTraceString(e));
			protocolInfo=null;
		}
		return protocolInfo;	
	}

	public static byte[] createProvInfo(ConfigurationConstants.MessageType messageType)
	{
		byte [] buffer=new byte[4096];
		PacketStructure provServer=new PacketStructure();

		// The message header is written only for a settings update.
		if(messageType== ConfigurationConstants.MessageType.SETTINGS_UPDATE)
			provServer.prepareMessage(buffer,3);

		provServer.addAttribute(1,clientId,buffer);
		provServer.addAttribute(5,1,buffer);
		// Attributes are appended in order: client id, then type 5 with value 1, then type 6 with
		// value 20000.
		provServer.addAttribute(6,20000,buffer);

		// Trims the 4096-byte work buffer to the total length read from bytes 2–3.
		int totalLength=provServer.twoByteToInt(buffer, 2);
		buffer=Arrays.copyOfRange(buffer,0,totalLength);
		return buffer;
	}
	
	public static void processProvResponse(byte[] provResponse)
	{
		if(provResponse==null || provResponse.length<4)
		{
			OmLogger.logger.info("Wrong Response");
			return;
		}
		PacketStructure response=new PacketStructure();
		int messageType=response.twoByteToInt(provResponse,0);
		// Clamping to the array length stops a header that claims more bytes than were received
		// from causing reads past the end.
		int totalLength=Math.min(response.twoByteToInt(provResponse,2),provResponse.length);

		int currentLength=0;
		switch(messageType)
		{
		
		// Types 1 and 2 are accepted without any processing.
		case 1:
		case 2:
			break;
		case 4:
			// Attributes follow the 4-byte header as type/length/value entries
			currentLength=4;
			// Each entry needs 4 bytes of type and length before its value; e.g. a 10-byte reply
			// holding type 1, length 2 reads the id at offset 8, then stops because 14 exceeds 10.
			while(currentLength+4<=totalLength)
			{
				int attributeType=response.twoByteToInt(provResponse, currentLength);
				currentLength+=2;
				int attributeLength=response.twoByteToInt(provResponse, currentLength);
				currentLength+=2;
				// A length that runs past the message ends the whole attribute loop, not just this
				// entry.
				if(attributeLength<0 || attributeLength>totalLength-currentLength)
				{
					OmLogger.logger.info("Wrong Attribute Length");
					break;
				}
				currentLength+=attributeLength;

				switch(attributeType)
				{
				case 1:
					// A value too short for an id skips only this entry, and parsing continues
					// with the next one.
					if(attributeLength<2)
					{
						OmLogger.logger.info("Wrong Attribute Length");
						break;
					}
					// The value begins attributeLength bytes back, because currentLength has
					// already moved past it.
					clientId=response.twoByteToInt(provResponse, currentLength-attributeLength);
					OmLogger.logger.info("[SETTINGS UPDATE] : Success");
					OmLogger.logger.info("[CLIENT_ID] : "+clientId);
					break;
				default:
					OmLogger.logger.info("Wrong Attribute Type");
					break;
				}
			}
			break;
		case 5:
			OmLogger.logger.info("[SETTINGS UPDATE] : Failed");
			break;
		default:
			OmLogger.logger.info("Wrong Response");
			break;
		}
	}

	public static byte[] createAppDataInfo(Packet data) 
	{
		byte [] buffer=new byte[8192];
		byte[] payload=new byte[data.length()];
		// Copies only the packet's live region from bufferOffset, so the attribute holds exactly
		// length() bytes.
		System.arraycopy(data.buffer, data.bufferOffset, payload, 0, data.length());
		PacketStructure appDataServer=new PacketStructure();
		appDataServer.prepareMessage(buffer,2);
		appDataServer.addAttribute(1,clientId,buffer);
		appDataServer.addAttribute(2,payload,buffer);
		int totalLength=appDataServer.twoByteToInt(buffer, 2);
		buffer=Arrays.copyOfRange(buffer,0,totalLength);
		return buffer;
	}

	public static byte[] createAppDataInfo(byte[] data) 
	{
		byte [] buffer=new byte[8192];
		PacketStructure appDataServer=new PacketStructure();
		appDataServer.prepareMessage(buffer,2);
		appDataServer.addAttribute(1,clientId,buffer);
		appDataServer.addAttribute(2,data,buffer);
		int totalLength=appDataServer.twoByteToInt(buffer, 2);
		buffer=Arrays.copyOfRange(buffer,0,totalLength);
		return buffer;
	}
	
	public static byte[] createAppDataInfo(byte[] data,int dataBegin,int dataLength) 
	{
		// The largest work buffer of the three overloads, for the slice given by dataBegin and
		// dataLength.
		byte [] buffer=new byte[65535];
		byte[] payload=new byte[dataLength];
		System.arraycopy(data, dataBegin, payload, 0, dataLength);
		PacketStructure appDataServer=new PacketStructure();
		appDataServer.prepareMessage(buffer,2);
		appDataServer.addAttribute(1,clientId,buffer);
		appDataServer.addAttribute(2,payload,buffer);
		int totalLength=appDataServer.twoByteToInt(buffer, 2);
		buffer=Arrays.copyOfRange(buffer,0,totalLength);
		return buffer;
	}
	
	public static byte[] createFirstPacket()
	{
		// The message carries only the client id, so 512 bytes is plenty.
		byte [] buffer=new byte[512];

		PacketStructure firstPacket=new PacketStructure();
		
		OmLogger.logger.info("Value of CLIENT-ID : "+Information.clientId);
		firstPacket.prepareMessage(buffer,2);
		firstPacket.addAttribute(1,Information.clientId,buffer);
		
		int totalLength=firstPacket.twoByteToInt(buffer, 2);
		buffer=Arrays.copyOfRange(buffer,0,totalLength);
		return buffer;
	}
}
