/*
 * An empty public class: it declares no fields, methods or parent type.
 */
package com.syrelio.snap.adapter;

public class WorkplaceArrayAdapter {
}
