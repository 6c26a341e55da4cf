package com.ralvidor.darkmatter;

/**
 * A dotted version string such as "1.0.1", compared part by part as numbers. A missing part counts
 * as 0, so "1.2" equals "1.2.0" and "0.9" < "1.0.1" < "1.2" < "2.0.0".
 */
public class Version implements Comparable<Version>
{
    private final String[] _parts;

    public Version(String version)
    {
        _parts = version.split("\\.");
    }

    @Override
    public int compareTo(Version other)
    {
        int length = Math.max(_parts.length, other._parts.length);
        for (int i = 0; i < length; i++)
        {
            int part = i < _parts.length ? Integer.parseInt(_parts[i]) : 0;
            int otherPart = i < other._parts.length ? Integer.parseInt(other._parts[i]) : 0;
            if (part != otherPart)
            {
                return part < otherPart ? -1 : 1;
            }
        }
        return 0;
    }
}
