/*
 * Library-wide constants: a public key string plus the library's version code and name.
 */
package com.lorrivia.xgen.core.drm.licensing;

public class Constants
{
    /**
     * A compile-time constant String, so javac copies its value into each class that references
     * it, and changing it means rebuilding those classes.
     */
    public static final String LORRIVIA_PUB_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkd5P6tcVYNa4xFkKHt592HlOYrFq9T1OlDvkFpkdN9o+0cvTF2iQ8fjPQJ7eG6cr7Hc7Ch0mRtr1g4LFLQI92OrLAGTCag5Uyk/z4uKZUTtN/o54PSWMx16XiuzaK66MWmNfTnEVTb4uYXqnajZkNjfA6QdxT03c3zMLUwuf0kKwSaRjmWyY7Rb+mjRmxf09FIktB9fZPg1LSXXISalW4SC5hH7CYPxca1NuJmLq1uN0ANRgchh6jVXOhb+IAp9BugjlJ0LAFzQU76mOHoonyy/kD1abGo/WruKh8+LuCrjvV0p7EJxR0AZEFnGystjVLwLsMPhHs7q7Tp77NplhVwIDAQAB";
    
    //VERSION CODE
    
    public static final int LIBRARY_VERSION_CODE = 138;
    
    public static final String LIBRARY_VERSION_NAME = "1.0.3.8";
}
