package net.norvalix.bdtc.input;

/**
 * Base class of input events.
 */
public abstract class InputEvent
{
}
