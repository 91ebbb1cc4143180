/*
 * Exception type that carries only a message string and no cause.
 */
package com.ixtenor.parent

class ApiException(message: String) : Exception(message)
