/*
 * Joins r, s and Serializable into one interface with no members of its own.
 */
import java.io.Serializable;

interface u extends r, s, Serializable
{
}
