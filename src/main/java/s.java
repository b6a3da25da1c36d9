/**
 * Empty interface; u extends it together with r.
 */
interface s
{
}
