package com.cyvoria.eReader.fragment;

/**
 * States of the coupon exchange screen (CouponFragmentV5).
 */
public enum CouponMode {
    MODE_EXCHANGING,
    MODE_EXCHANGE_FINISH,
    MODE_EXCHANGE_FAIL,
    MODE_EXCHANGE_RETRY,
    MODE_EXCHANGE_NET_ERROR
}
