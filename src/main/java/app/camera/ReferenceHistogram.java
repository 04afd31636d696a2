/*
 * Accumulates alpha-weighted histograms of RGBA pixels, each with 1024 bins: two luma variants and
 * one per color channel. Callers feed any number of chunks to accumulate, then call finish once to
 * pass the bins and total weight to HistogramMetrics. The finished flag blocks all further calls.
 */
package app.camera;

/**
 * RGBA のバイト列を順に受け取り、アルファを重みとして輝度・チャンネル別のヒストグラムを累積する。
 * finish() の後は追加できない。
 */
public final class ReferenceHistogram {

    public final double[] lumaBins = new double[1024];
        public final double[] alternateLumaBins = new double[1024];
    public final double[][] channelBins = new double[3][1024];
    public final int lumaDomain;
    public double totalWeight;
    public boolean finished;

    public ReferenceHistogram(int lumaDomain) {
        // A lumaDomain of 0 is rejected. A value of 1 selects the LUT-based luma, and any other
        // nonzero value uses the plain normalized channels.
        if (lumaDomain == 0) {
            throw new IllegalArgumentException("Reference histogram luma domain is required");
        }
        this.lumaDomain = lumaDomain;
    }

    /**
     * 先頭 length バイト (4 の倍数) を RGBA として累積する。アルファが 0 のピクセルは飛ばす。
     * lumaDomain が 1 のときは輝度の計算に変換テーブルを通した値を使う。
     */
    public final void accumulate(byte[] rgba, int length) {
        if (finished) {
            throw new IllegalStateException("Reference histogram accumulator is finished");
        }
        // length must be a multiple of 4 within the array, so a partial pixel is never read; for
        // example, a length of 10 is rejected.
        if (length < 0 || length > rgba.length || (length & 3) != 0) {
            throw new IllegalArgumentException("Reference histogram RGBA chunk is invalid");
        }
        for (int i = 0; i < length; i += 4) {
            int r = rgba[i] & 0xff;
            int g = rgba[i + 1] & 0xff;
            int b = rgba[i + 2] & 0xff;
            int a = rgba[i + 3] & 0xff;
            if (a == 0) {
                continue;
            }
            // 0.00392156862745098 = 1 / 255
            double rT = r * 0.00392156862745098;
            double gT = g * 0.00392156862745098;
            double bT = b * 0.00392156862745098;
            // Alpha becomes a 0..1 weight, so a pixel with alpha 128 adds about 0.502 to each of
            // its bins and to totalWeight.
            double weight = a * 0.00392156862745098;
            double rLin = lumaDomain == 1
                ? HistogramMetrics.CHANNEL_GAMMA_LUT[r]
                : rT;
            double gLin = lumaDomain == 1
                ? HistogramMetrics.CHANNEL_GAMMA_LUT[g]
                : gT;
            double bLin = lumaDomain == 1
                ? HistogramMetrics.CHANNEL_GAMMA_LUT[b]
                : bT;
            // Both lumas use the Rec. 709 weights. luma may take LUT values, while alternateLuma
            // always uses the plain channels, so the two are equal whenever lumaDomain is not 1.
            double luma = HistogramMetrics.clamp01(0.2126d * rLin + 0.7152d * gLin + 0.0722d * bLin);
            double alternateLuma = HistogramMetrics.clamp01(0.2126d * rT + 0.7152d * gT + 0.0722d * bT);
            lumaBins[HistogramMetrics.toBin(luma)] += weight;
            alternateLumaBins[HistogramMetrics.toBin(alternateLuma)] += weight;
            channelBins[0][HistogramMetrics.toBin(rT)] += weight;
            channelBins[1][HistogramMetrics.toBin(gT)] += weight;
            channelBins[2][HistogramMetrics.toBin(bT)] += weight;
            totalWeight += weight;
        }
    }

    /** 累積を終了し、ヒストグラムから HistogramMetrics を作る。二度目の呼び出しは例外になる。 */
    public final HistogramMetrics finish() {
        if (finished) {
            throw new IllegalStateException("Reference histogram accumulator is finished");
        }
        // The flag is set before the metrics are built, so the accumulator stays closed even if
        // that call throws.
        finished = true;
        return HistogramMetrics.fromReferenceHistograms(
            lumaBins, alternateLumaBins, channelBins, totalWeight);
    }
}
