package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class Frame {
    public final int seq;
    /**
     * Payload is stored as given, with no copy, so outside changes to the array show up here.
     */
    public final byte[] payload;

    public Frame(int seq, byte[] payload) {
        this.seq = seq;
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Frame)) return false;
        Frame other = (Frame) o;
        if (seq != other.seq) return false;
        // Payload arrays are compared by reference; equal frames still hash alike.
        if (!Intrinsics.areEqual(payload, other.payload)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Content-based array hash, the same for the same array.
        return Arrays.hashCode(payload) + (Integer.hashCode(seq) * 31);
    }

    @Override
    public final String toString() {
        return "Frame(seq=" + seq + ", payload=" + Arrays.toString(payload) + ")";
    }
}
