/*
 * Holds a read-only integer id together with the last login ID.
 */
package com.obnerio.ams.management.utilities

class GeneralData
{
    val id: Int
    val lastLoginID: String

    constructor(id: Int, lastLoginID: String)
    {
        this.id = id
        this.lastLoginID = lastLoginID
    }
}
