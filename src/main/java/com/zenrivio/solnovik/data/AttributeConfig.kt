package com.zenrivio.solnovik.data

/**
 * The rule an attribute of an event or a data item carries in the analytics configuration.
 */
class AttributeConfig
