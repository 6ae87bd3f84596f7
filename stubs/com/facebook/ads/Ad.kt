// Stand-in for Audience Network's Ad and AdError: what its listeners receive.
package com.facebook.ads

interface Ad

class AdError(val errorMessage: String)
