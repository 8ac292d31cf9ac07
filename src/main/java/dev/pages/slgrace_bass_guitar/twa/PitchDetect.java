package dev.pages.slgrace_bass_guitar.twa;

/**
 * Monophonic bass pitch detection — an energy-normalised autocorrelation
 * picking the first strong period peak.
 *
 * Pure function of a float[] — no Android dependencies, so it unit-tests
 * off-device.
 */
public final class PitchDetect {

  private PitchDetect(){}

  /** A detection result: freq in Hz (0 if none), confidence 0..1. */
  public static final class Result {
    public final double freq;
    public final double confidence;
    public Result(double freq, double confidence){
      this.freq = freq; this.confidence = confidence;
    }
  }

  /**
   * Detect the fundamental frequency of {@code x} (mono float PCM in
   * -1..1) sampled at {@code sampleRate}. Searches the bass range
   * 25 Hz to 500 Hz.
   */
  public static Result detect(float[] x, int sampleRate){
    int n = x.length;
    // signal present?
    double rms = 0;
    for (float v : x) rms += v * v;
    rms = Math.sqrt(rms / Math.max(1, n));
    if (rms < 0.01) return new Result(0, 0); // effectively silence/noise

    // lag range: period corresponding to 500 Hz (min) .. 25 Hz (max)
    int minLag = Math.max(2, (int)(sampleRate / 500.0));
    int maxLag = Math.min(n / 2, (int)(sampleRate / 25.0));

    // normalised autocorrelation across lags
    double[] nsdf = new double[maxLag + 1];
    // precompute energy terms
    double energy = 0;
    for (int i = 0; i < n; i++) energy += x[i] * x[i];
    if (energy <= 0) return new Result(0, 0);

    for (int lag = minLag; lag <= maxLag; lag++){
      double acf = 0;
      for (int i = 0; i + lag < n; i++) acf += x[i + lag] * x[i];
      // normalise by the total energy
      nsdf[lag] = acf / energy;
    }

    // find the first prominent local max above a threshold (pitch of the
    // fundamental rather than a sub-harmonic). Start just past minLag.
    int bestLag = -1;
    double bestVal = 0;
    final double THRESH = 0.55;
    for (int lag = minLag + 1; lag < maxLag; lag++){
      if (nsdf[lag] > nsdf[lag - 1] && nsdf[lag] >= nsdf[lag + 1]
          && nsdf[lag] > 0.35){
        // record only if it's a local max above threshold; prefer the
        // first one that exceeds THRESH, else take the best one seen
        if (nsdf[lag] > THRESH){ bestLag = lag; bestVal = nsdf[lag]; break; }
        if (nsdf[lag] > bestVal){ bestVal = nsdf[lag]; bestLag = lag; }
      }
    }
    if (bestLag < 0){
      // fall back: global max in range
      int g = -1; double gmax = 0;
      for (int lag = minLag; lag <= maxLag; lag++){
        if (nsdf[lag] > gmax){ gmax = nsdf[lag]; g = lag; }
      }
      bestLag = g; bestVal = gmax;
    }
    if (bestLag < 0 || bestVal < 0.3) return new Result(0, bestVal);

    // parabolic interpolation around bestLag for sub-sample accuracy
    double lagRefined = bestLag;
    if (bestLag > minLag && bestLag < maxLag){
      double a = nsdf[bestLag - 1], b = nsdf[bestLag], c = nsdf[bestLag + 1];
      double denom = (a - 2 * b + c);
      if (Math.abs(denom) > 1e-9){
        double delta = 0.5 * (a - c) / denom;
        lagRefined = bestLag + delta;
      }
    }
    double freq = sampleRate / lagRefined;
    return new Result(freq, Math.min(1.0, bestVal));
  }

  /** Cents off a reference frequency (positive = sharp, negative = flat). */
  public static double centsOff(double freq, double reference){
    if (freq <= 0 || reference <= 0) return 0;
    return 1200.0 * Math.log(freq / reference) / Math.log(2.0);
  }

  /** Nearest equal-tempered MIDI note number (A4 = 69 = {@code refA4}). */
  public static int nearestMidi(double freq, double refA4){
    if (freq <= 0) return -1;
    return (int)Math.round(12.0 * Math.log(freq / refA4) / Math.log(2.0) + 69);
  }

  /** Frequency of a MIDI note number at reference A4 = {@code refA4}. */
  public static double freqOfMidi(int midi, double refA4){
    return refA4 * Math.pow(2.0, (midi - 69) / 12.0);
  }
}
