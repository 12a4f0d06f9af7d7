package org.lansaza.billing

/**
 * A product a billing provider sells.
 */
class Product
