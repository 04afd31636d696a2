package keyexchange;

import crypto.OutputSink;

import accessory.AccessoryInfo;

import crypto.KeyOutput;

import protocol.ProtocolException;

import util.Checks;

/**
 * Combines two key exchanges: the peer value is split at a fixed length between them,
 * and their values and secrets are concatenated.
 */
public final class CombinedKeyExchange implements ByteSink {
    public final AccessoryInfo params;
    public final ByteSink first;
    public final ByteSink second;
    public final int split;

    public CombinedKeyExchange(AccessoryInfo params, ByteSink first, ByteSink second, int split) {
        this.params = params;
        this.first = first;
        this.second = second;
        this.split = split;
    }

    @Override
    public final void write(byte[] input) throws ProtocolException {
        // Divide the input array into two, and use each for the corresponding key exchange
        if (input.length < split)
            throw new IllegalArgumentException("'peerValue' is too short");
        byte[] forFirst = Checks.copyRange(input, 0, split);
        first.write(forFirst);
        byte[] forSecond = Checks.copyRange(input, split, input.length);
        second.write(forSecond);
    }

    @Override
    public final byte[] toBytes() {
        // Concatenate the negotiated values from both components
        return Checks.concat(first.toBytes(), second.toBytes());
    }

    @Override
    public final OutputSink open() throws ProtocolException {
        OutputSink firstSecret = first.open();
        OutputSink secondSecret = second.open();
        return new KeyOutput(params,
                Checks.concat(firstSecret.getValue(), secondSecret.getValue()));
    }
}
