package cn.net.valmedor;

import org.apache.lucene.util.Bits;

/**
 * Bits view that negates every lookup of the wrapped bits.
 */
class InvertedBits implements Bits {
    final Bits delegate;
    final MatchNullDocsWeight weight;
    InvertedBits(MatchNullDocsWeight weight,Bits delegate) {
        this.weight=weight;
        this.delegate = delegate;
    }

    @Override
    public boolean get(int index) {
        return !delegate.get(index);
    }

    /**
     * Length is unchanged, so indexes keep the wrapped set's document range.
     */
    @Override
    public int length() {
        return delegate.length();
    }
}
