/*
 * Stand-in for the native signature core com.shazam.sigx.SigX, written in plain Java (no native
 * library). Its own signature format: PCM 16-bit mono is cut into frames of FRAME samples, one
 * every HOP samples; each frame keeps the FFT bin of its loudest frequency between 300 Hz and
 * 5 kHz (or -1 when the frame is quiet). A signature is "SIGX", sample rate, hop, frame count and
 * the frames as shorts. match() finds where a query's frames line up with a reference's.
 */
package com.shazam.sigx;

import com.shazam.sig.SampleRate;
import com.shazam.sig.SigOptions;
import com.shazam.sig.SigType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SigX {
    public static final int FRAME = 1024;
    public static final int HOP = 512;
    private static final int MAGIC = 0x53494758;
    private static final double QUIET = 200.0;

    /** Nothing native to load: this core is plain Java. */
    public static final List<String> libToLoad = Collections.emptyList();

    private final int sampleRate;
    private final short[] pending = new short[FRAME];
    private int pendingCount;
    private long samples;
    private final List<Short> frames = new ArrayList<>();

    public SigX(SigType type, SampleRate rate, SigOptions options) {
        sampleRate = rate.hz;
    }

    public static boolean isLoaded() {
        return true;
    }

    /** Appends sampleCount little-endian 16-bit samples from pcm. */
    public synchronized void flow(byte[] pcm, int sampleCount) {
        for (int i = 0; i < sampleCount; i++) {
            pending[pendingCount++] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            samples++;
            if (pendingCount == FRAME) {
                frames.add(peakBin(pending, sampleRate));
                System.arraycopy(pending, HOP, pending, 0, FRAME - HOP);
                pendingCount = FRAME - HOP;
            }
        }
    }

    public synchronized byte[] getSignature() {
        short[] f = new short[frames.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = frames.get(i);
        }
        return encode(sampleRate, f);
    }

    public synchronized double getSampleSeconds() {
        return samples / (double) sampleRate;
    }

    public synchronized void reset() {
        pendingCount = 0;
        samples = 0;
        frames.clear();
    }

    public void close() {
        reset();
    }

    public static byte[] encode(int sampleRate, short[] frames) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(sampleRate);
            out.writeInt(HOP);
            out.writeInt(frames.length);
            for (short f : frames) {
                out.writeShort(f);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The frames of a signature; throws IOException when the bytes are not a signature. */
    public static short[] decode(byte[] signature) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(signature));
        if (in.readInt() != MAGIC) {
            throw new IOException("Not a signature");
        }
        in.readInt();
        in.readInt();
        short[] frames = new short[in.readInt()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = in.readShort();
        }
        return frames;
    }

    /**
     * Where query lines up best with reference: {frame offset, percent of the query's loud frames
     * that agree}, or null when fewer than half agree or the query has under 20 loud frames.
     */
    public static int[] match(short[] query, short[] reference) {
        int loud = 0;
        for (short q : query) {
            if (q >= 0) loud++;
        }
        if (loud < 20) {
            return null;
        }
        int bestOffset = -1;
        int bestHits = 0;
        for (int offset = 0; offset + query.length <= reference.length; offset++) {
            int hits = 0;
            for (int i = 0; i < query.length; i++) {
                if (query[i] >= 0 && Math.abs(query[i] - reference[offset + i]) <= 1) hits++;
            }
            if (hits > bestHits) {
                bestHits = hits;
                bestOffset = offset;
            }
        }
        return bestHits * 2 < loud ? null : new int[]{bestOffset, bestHits * 100 / loud};
    }

    /** Milliseconds from the start of a signature to its frame number frame. */
    public static long frameToMs(int frame, int sampleRate) {
        return frame * (long) HOP * 1000 / sampleRate;
    }

    private static short peakBin(short[] frame, int sampleRate) {
        double[] re = new double[FRAME];
        double[] im = new double[FRAME];
        double energy = 0;
        for (int i = 0; i < FRAME; i++) {
            re[i] = frame[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FRAME - 1)));
            energy += frame[i] * (double) frame[i];
        }
        if (Math.sqrt(energy / FRAME) < QUIET) {
            return -1;
        }
        fft(re, im);
        int low = 300 * FRAME / sampleRate;
        int high = 5000 * FRAME / sampleRate;
        int best = low;
        double bestPower = -1;
        for (int k = low; k <= high; k++) {
            double power = re[k] * re[k] + im[k] * im[k];
            if (power > bestPower) {
                bestPower = power;
                best = k;
            }
        }
        return (short) best;
    }

    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                }
            }
        }
    }
}
