/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.netease.mumu.cloner;

public class DataBindingInfo {
}
