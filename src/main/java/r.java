/**
 * Empty interface; u extends it together with s.
 */
interface r
{
}
