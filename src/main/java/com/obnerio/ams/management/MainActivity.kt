package com.obnerio.ams.management

/**
 * Two distinct codes, so a result carrying one is never mistaken for the other.
 */
const val MAIN_REQUEST_CODE = 9999
const val CLOUD_REQUEST_CODE = 9998
