/*
 * Eight arrow directions; ArrowHint and TileArrowHint map each to one sprite row.
 */
package net.norvalix.bdtc.hints;

public enum Direction {

	North, NorthEast, East, SouthEast, South, SouthWest, West, NorthWest

}
