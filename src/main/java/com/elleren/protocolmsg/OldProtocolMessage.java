/*
 * Message for the older protocol, where the payload goes on the wire unframed and a reply is read
 * as a raw block of bytes.
 */
package com.elleren.protocolmsg;

import com.elleren.ElleRenApplication;
import com.elleren.burst.SerialConnection;
import com.elleren.definition.EcuVersion;
import com.elleren.protocol.CommandSender;

public class OldProtocolMessage extends ProtocolMessage
{

	OldProtocolMessage()
	{

	}

	@Override
	public void accept(MessageVisitor visitor)
	{
		((ResponseHandler) visitor).visitOldProtocol(this);
	}

	@Override
	protected void readFrom(SerialConnection conn, MessageRequest request)
	{
		// Reads the request's expected number of bytes in one call, with no header or checksum to
		// check.
		setPayload(conn.read(request.getExpectedSize(), request.getTimeout()));
	}

	@Override
	public int[] getTimeouts()
	{
		EcuVersion majorEcuVersion = ElleRenApplication.getCurrentProject().getECUSpecifics().getMajorECUVersion();
		// For an MS2 project the send timeouts are CommandSender.pageTimeouts, which
		// ProtocolMessage.send hands to the connection's write; otherwise null.
		if (majorEcuVersion == EcuVersion.MS2)
		{
			return CommandSender.pageTimeouts;
		}
		return null;
	}

	OldProtocolMessage(byte[] payload)
	{
		super(payload);
	}
}
