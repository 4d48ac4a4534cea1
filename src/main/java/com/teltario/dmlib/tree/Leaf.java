/*
 * Tree node holding its value in mValue, with no children.
 */
package com.teltario.dmlib.tree;

public class Leaf extends DMNode {
}
