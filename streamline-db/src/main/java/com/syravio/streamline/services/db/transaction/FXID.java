package com.syravio.streamline.services.db.transaction;

import java.nio.ByteBuffer;
import java.util.UUID;

import javax.transaction.xa.Xid;

/**
 * The branch id a transaction runs under. Each instance gets a new random global id and a fixed
 * branch qualifier.
 */
public class FXID implements Xid {

	public static final int FORMAT_ID = 0x4658;

	private byte[] globalTransactionId;
	private byte[] branchQualifier = {1};

	public FXID() {
		UUID uuid = UUID.randomUUID();
		globalTransactionId = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}

	public int getFormatId() {
		return FORMAT_ID;
	}

	public byte[] getGlobalTransactionId() {
		return globalTransactionId;
	}

	public byte[] getBranchQualifier() {
		return branchQualifier;
	}
}
