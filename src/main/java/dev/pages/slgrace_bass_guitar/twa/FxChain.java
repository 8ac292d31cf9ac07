/*
 * Runs one mono sample at a time through a fixed series of stages whose strength comes from public
 * knob fields. Each call to process updates per-stage state (envelopes, filter histories, delay
 * lines and oscillator phase), so samples must arrive in order, one stream per instance. Knob
 * fields take effect on the next sample, except the three EQ gains, which only apply after
 * restore() or refreshEq() recomputes the biquad coefficients. Stages whose knob is near zero are
 * skipped, but the gate and compressor envelopes and the chorus buffer keep tracking the input.
 */
package dev.pages.slgrace_bass_guitar.twa;

import java.util.Arrays;

/** Real-time bass effects chain driven live by the knob model.
 *  Order: gate -> comp -> drive -> dist -> EQ(3-band) -> chorus -> octaver
 *  -> amp(gain+tone) -> cab -> reverb -> volume.
 *  Every knob is an object field; snapshot()/restore() copy them as an array. */
public final class FxChain {
    // ---- knobs (EQ in dB) ----
    public float gate = 0.25f, comp = 0.40f, drive = 0.05f, dist = 0f;
    /**
     * EQ gains are in dB and the screen offers -12 to +12. The other knobs run 0..1, except
     * volume, which the screen lets reach 1.2.
     */
    public float eqLow = 3f, eqMid = 1f, eqHigh = 0f; // dB
    public float chorus = 0.10f, octaver = 0f;
    public float ampGain = 0.5f, tone = 0.55f, cab = 0.7f, reverb = 0.15f;
    public float volume = 0.95f;

    private final int sr;
    // state
    private double gateEnv = 0, compEnv = 0;
    /**
     * Each array holds five coefficients already divided by a0; process subtracts the a1 and a2
     * terms.
     */
    private double[] lc, mc, hc; // biquad coeffs (b0,b1,b2,a1,a2)
    private double lx1, lx2, ly1, ly2, mx1, mx2, my1, my2, hx1, hx2, hy1, hy2;
    private float[] chorusBuf; private int chorusPos; private double chorusPhase;
    /**
     * Octaver tracking state: samples since the last accepted sign change, the smoothed
     * half-period in samples, and the running sine phase.
     */
    private double octPhase, octHalfPeriod = 200; private boolean octHigh; private int octSinceCross;
    private double cabLp, cabHp, toneLp;
    // reverb: 4 combs + 2 allpasses
    private float[][] combs; private int[] combPos; private static final int[] COMB_LEN = {1557,1617,1491,1422};
    private float[][] allp; private int[] allpPos; private static final int[] ALLP_LEN = {225,556};

    public FxChain(int sampleRate) {
        sr = sampleRate;
        // Holds 50 ms of history (2205 samples at 44100), longer than the chorus's largest delay
        // of 16+6 ms.
        chorusBuf = new float[sr / 20];
        combs = new float[4][]; combPos = new int[4];
        // Lengths are tuned for 44100 Hz and scaled to the given rate: at 48000 the first comb
        // holds 1557*48000/44100 + 1 = 1695 samples.
        for (int i = 0; i < 4; i++) combs[i] = new float[COMB_LEN[i] * sr / 44100 + 1];
        allp = new float[2][]; allpPos = new int[2];
        for (int i = 0; i < 2; i++) allp[i] = new float[ALLP_LEN[i] * sr / 44100 + 1];
        recalcEq();
    }

    /**
     * Clears envelopes, filter histories and delay contents; buffer positions and the chorus and
     * octaver phase state are kept.
     */
    public void reset() {
        gateEnv = compEnv = 0; lx1=lx2=ly1=ly2=mx1=mx2=my1=my2=hx1=hx2=hy1=hy2=0;
        Arrays.fill(chorusBuf, 0f); cabHp = cabLp = toneLp = 0;
        for (float[] c : combs) Arrays.fill(c, 0f);
        for (float[] a : allp) Arrays.fill(a, 0f);
    }

    public float[] snapshot() {
        return new float[]{gate, comp, drive, dist, eqLow, eqMid, eqHigh, chorus, octaver,
                ampGain, tone, cab, reverb, volume};
    }
    /**
     * A null array or one shorter than 14 is ignored; otherwise fields are taken in snapshot order
     * and the EQ coefficients are recomputed.
     */
    public void restore(float[] v) {
        if (v == null || v.length < 14) return;
        gate=v[0]; comp=v[1]; drive=v[2]; dist=v[3];
        eqLow=v[4]; eqMid=v[5]; eqHigh=v[6]; chorus=v[7]; octaver=v[8];
        ampGain=v[9]; tone=v[10]; cab=v[11]; reverb=v[12]; volume=v[13];
        recalcEq();
    }

    public void refreshEq() { recalcEq(); }

    // ---- biquad EQ ----
    private void recalcEq() { lc = shelf(eqLow, 160, true); mc = peak(eqMid, 700, 0.9); hc = shelf(eqHigh, 3200, false); }

    private double[] shelf(double gdb, double f0, boolean low) {
        // A = 10^(gain/40), so 0 dB gives A = 1 and the shelf passes everything unchanged, while 3
        // dB gives A of about 1.19.
        double A = Math.pow(10, gdb / 40.0), w0 = 2 * Math.PI * f0 / sr;
        double cs = Math.cos(w0), alpha = Math.sin(w0) / 2 * Math.sqrt(2);
        double b0,b1,b2,a0,a1,a2;
        if (low) {
            b0 = A*((A+1)-(A-1)*cs+2*Math.sqrt(A)*alpha); b1 = 2*A*((A-1)-(A+1)*cs);
            b2 = A*((A+1)-(A-1)*cs-2*Math.sqrt(A)*alpha); a0 = (A+1)+(A-1)*cs+2*Math.sqrt(A)*alpha;
            a1 = -2*((A-1)+(A+1)*cs); a2 = (A+1)+(A-1)*cs-2*Math.sqrt(A)*alpha;
        } else {
            b0 = A*((A+1)+(A-1)*cs+2*Math.sqrt(A)*alpha); b1 = -2*A*((A-1)+(A+1)*cs);
            b2 = A*((A+1)+(A-1)*cs-2*Math.sqrt(A)*alpha); a0 = (A+1)-(A-1)*cs+2*Math.sqrt(A)*alpha;
            a1 = 2*((A-1)-(A+1)*cs); a2 = (A+1)-(A-1)*cs-2*Math.sqrt(A)*alpha;
        }
        return new double[]{b0/a0,b1/a0,b2/a0,a1/a0,a2/a0};
    }
    private double[] peak(double gdb, double f0, double q) {
        double A = Math.pow(10, gdb / 40.0), w0 = 2*Math.PI*f0/sr, alpha = Math.sin(w0)/(2*q);
        double cs = Math.cos(w0);
        // At 0 dB, A is 1, so the b terms equal the a terms and the band is flat.
        double b0=1+alpha*A, b1=-2*cs, b2=1-alpha*A, a0=1+alpha/A, a1=-2*cs, a2=1-alpha/A;
        return new double[]{b0/a0,b1/a0,b2/a0,a1/a0,a2/a0};
    }

    public float process(float inF) {
        double s = inF;
        // gate
        double a = Math.abs(s);
        // Peak follower: it jumps to any louder sample, then decays by 0.9995 per sample.
        gateEnv = Math.max(a, gateEnv * 0.9995);
        double gTh = 0.004 + gate * 0.05;
        // Above the threshold the gate is fully open; below it the gain falls from 0.25 toward 0
        // with the envelope. The default gate of 0.25 gives a threshold of 0.0165.
        double gGain = gateEnv > gTh ? 1.0 : Math.max(0, gateEnv / Math.max(gTh, 1e-6)) * 0.25;
        if (gate > 0.02) s *= gGain;
        // comp
        compEnv = Math.max(a, compEnv * 0.9992);
        if (comp > 0.01) {
            // At comp 0.4 the threshold is 0.216 and the ratio 3. An envelope of 0.5 is 0.284
            // over, giving a reduction of 0.189 and a gain of 10^-0.265 = 0.543; with makeup 1.14
            // the result is about 0.62.
            double thr = 0.28 - comp * 0.16;
            double ratio = 1 + comp * 5;
            double over = Math.max(0, compEnv - thr);
            double red = over * (1 - 1 / ratio);
            double g = Math.pow(10, -red * 1.4);
            s *= g * (1 + comp * 0.35); // makeup
        }
        // overdrive (soft tanh)
        if (drive > 0.005) {
            double k = 1 + drive * 14;
            // Dividing by tanh(0.6k) rescales the curve so an input of 0.6 maps to 1, and louder
            // inputs reach at most 1/tanh(0.6k).
            s = Math.tanh(s * k) / Math.tanh(k * 0.6);
        }
        // distortion (hard clip + grit)
        if (dist > 0.005) {
            double k = 1 + dist * 40;
            // Hard clips at ±0.75, then lifts by up to 40%, so peaks stay within ±1.05.
            s = Math.max(-0.75, Math.min(0.75, s * k)) * (1 + dist * 0.4);
        }
        // EQ 3-band
        double v = lc[0]*s + lc[1]*lx1 + lc[2]*lx2 - lc[3]*ly1 - lc[4]*ly2;
        // Three direct-form biquads in series: low shelf at 160 Hz, mid peak at 700 Hz and high
        // shelf at 3200 Hz, each with its own two-sample input and output history.
        lx2 = lx1; lx1 = s; ly2 = ly1; ly1 = v;
        double m = mc[0]*v + mc[1]*mx1 + mc[2]*mx2 - mc[3]*my1 - mc[4]*my2;
        mx2 = mx1; mx1 = v; my2 = my1; my1 = m;
        v = hc[0]*m + hc[1]*hx1 + hc[2]*hx2 - hc[3]*hy1 - hc[4]*hy2;
        hx2 = hx1; hx1 = m; hy2 = hy1; hy1 = v;
        s = v;
        // chorus
        if (chorus > 0.01) {
            chorusPhase += 2 * Math.PI * 0.6 / sr;
            double depth = chorus * 0.006 * sr;
            // The delay sweeps 16 ms ± chorus*6 ms at 0.6 Hz. At 44100 with chorus 1 that is 705.6
            // ± 264.6 samples, always inside the buffer.
            double delay = 0.016 * sr + Math.sin(chorusPhase) * depth;
            int i0 = (int) delay; double frac = delay - i0;
            // The double modulo keeps the read index non-negative; rp0 is the next older sample,
            // blended in by the fractional delay.
            int rp = ((chorusPos - i0) % chorusBuf.length + chorusBuf.length) % chorusBuf.length;
            int rp0 = (rp - 1 + chorusBuf.length) % chorusBuf.length;
            double wet = chorusBuf[rp] * (1 - frac) + chorusBuf[rp0] * frac;
            // The buffer is written on every sample, including in the else branch, so turning the
            // chorus on finds recent history.
            chorusBuf[chorusPos] = (float) s; chorusPos = (chorusPos + 1) % chorusBuf.length;
            s = s + wet * chorus * 0.7;
        } else { chorusBuf[chorusPos] = (float) s; chorusPos = (chorusPos + 1) % chorusBuf.length; }
        // octaver (sine tracked from zero crossings)
        if (octaver > 0.01) {
            boolean pos = s >= 0;
            octSinceCross++;
            // Crossings fewer than 9 samples apart are ignored as jitter; accepted gaps are
            // smoothed 75/25 into the half-period, with a floor of 20.
            if (pos != octHigh && octSinceCross > 8) {
                octHigh = pos; octHalfPeriod = octHalfPeriod * 0.75 + Math.max(20, octSinceCross) * 0.25;
                octSinceCross = 0;
            }
            // The sine advances pi per tracked half-period. Its level follows the input through w,
            // from 0.2 at silence up to 1.
            octPhase += Math.PI / Math.max(20, octHalfPeriod);
            double w = Math.min(1.0, Math.abs(s) * 3 + 0.2);
            s = s + Math.sin(octPhase) * octaver * 0.55 * w;
        }
        // amp
        s *= (0.6 + ampGain * 1.6);
        // Amp gain scales the signal by 0.6 to 2.2. Tone sets both the one-pole lowpass rate and
        // the blend of dry and filtered signal, and tanh then bounds the result to ±1.
        double dampen = 0.04 + tone * 0.5;
        toneLp += dampen * (s - toneLp);
        s = Math.tanh((toneLp * (1 - tone * 0.35) + s * tone * 0.75) * 1.15);
        // cab (simple lowpass emulation depending on cab knob)
        if (cab > 0.01) {
            double c = 0.55 - cab * 0.38;
            cabLp += c * (s - cabLp);
            // Crossfades the dry signal (scaled by 0.9) with the lowpassed one; cab 0.7 gives a
            // lowpass coefficient of 0.284.
            s = s * (1 - cab) * 0.9 + cabLp * cab;
        }
        // reverb
        if (reverb > 0.01) {
            double acc = 0;
            for (int i=0;i<4;i++) {
                float[] buf = combs[i]; int p = combPos[i];
                // Each comb feeds its delayed output back at 0.78 onto the new input.
                double y = buf[p]; buf[p] = (float)(s + y * 0.78); combPos[i] = (p + 1) % buf.length;
                acc += y;
            }
            acc *= 0.25; // comb sum
            for (int i=0;i<2;i++) {
                float[] buf = allp[i]; int p = allpPos[i];
                double y = buf[p]; buf[p] = (float)(acc + y * 0.5); allpPos[i] = (p + 1) % buf.length;
                // Two allpass stages in series, each with gain 0.5, diffuse the averaged comb
                // output.
                acc = -acc * 0.5 + y;
            }
            // The wet reverb is added on top of the dry signal, and volume is the last stage.
            s = s + acc * reverb * 1.4;
        }
        s *= volume;
        return (float) s;
    }
}
