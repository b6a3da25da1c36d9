/**
 * A checked exception type with no members beyond those of Exception.
 */
class TestExc extends Exception
{
}
