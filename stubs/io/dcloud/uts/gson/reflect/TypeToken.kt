// Stand-in for the uni-app runtime's io.dcloud.uts.gson.reflect.TypeToken, its copy of Gson's: here
// it is Gson's own class.
package io.dcloud.uts.gson.reflect

typealias TypeToken<T> = com.google.gson.reflect.TypeToken<T>
