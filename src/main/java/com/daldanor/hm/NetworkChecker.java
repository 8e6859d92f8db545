package com.daldanor.hm;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();

                if(networkInterface.isUp() && networkInterface.isLoopback() == false)
                {
                    return true;
                }
            }
        }
        catch(SocketException e)
        {
            // no interface can be read: not connected
        }

        return false;
    }
}
