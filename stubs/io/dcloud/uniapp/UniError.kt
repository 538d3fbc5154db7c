// Stand-in for the uni-app runtime's io.dcloud.uniapp.UniError, the error a UTS API hands to fail.
package io.dcloud.uniapp

open class UniError : Exception()
