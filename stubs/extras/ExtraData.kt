// Stand-in for the snapshot's extra data, which buildSnapshot reads as a String.
package extras

typealias ExtraData = String
