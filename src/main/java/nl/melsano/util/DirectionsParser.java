/*
 * Converts a directions JSON response into drawable paths. parseRoutes walks routes, then legs,
 * then steps, decodes each step's encoded polyline with decodePolyline, and flattens every point
 * of a route into one ordered list of maps with "lat" and "lng" strings. A route is added only
 * after all its legs are read, so a parse error returns the routes finished so far and drops the
 * route being read.
 */
package nl.melsano.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DirectionsParser
{
    public static List<List<HashMap<String, String>>> parseRoutes(JSONObject jsonObject)
    {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();

        try
        {
            JSONArray jsonRoutes = jsonObject.getJSONArray("routes");

            for (int i = 0; i < jsonRoutes.length(); i++)
            {
                JSONArray legs = ((JSONObject) jsonRoutes.get(i)).getJSONArray("legs");
                List<HashMap<String, String>> path = new ArrayList<>();

                for (int j = 0; j < legs.length(); j++)
                {
                    JSONArray steps = ((JSONObject) legs.get(j)).getJSONArray("steps");

                    for (int k = 0; k < steps.length(); k++)
                    {
                        // Each step must hold polyline.points as a string; a missing key or other
                        // type ends parsing through the catches below.
                        String polyline = (String) ((JSONObject) ((JSONObject) steps.get(k)).get("polyline")).get("points");

                        List<LatLng> list = decodePolyline(polyline);

                        for (int l = 0; l < list.size(); l++)
                        {
                            HashMap<String, String> hm = new HashMap<>();

                            hm.put("lat", Double.toString(list.get(l).latitude));
                            hm.put("lng", Double.toString(list.get(l).longitude));
                            
                            path.add(hm);
                        }
                    }
                }

                routes.add(path);
            }
        }
        catch (JSONException e) { e.printStackTrace(); }
        catch (Exception e) { /*/ - catch exceptions /*/ }

        return routes;
    }
    
    /**
     * Decodes the encoded polyline format: each coordinate is a signed delta from the previous
     * point, stored in 5-bit chunks, and the running totals are divided by 100000 to give degrees.
     */
    private static List<LatLng> decodePolyline(String encoded)
    {
        
        List<LatLng> decoded = new ArrayList<>();
        
        // lat and lng keep running across the loop because every pair after the first is a delta
        // from the previous point.
        int index = 0, lat = 0, lng = 0;

        while (index < encoded.length())
        {
            /* decoding polyline into latitude */
            
            int result = 0;
            int shift  = 0;
            
            int b;
            do
            {
                // Subtracting '?' (63) turns each character back into a 6-bit value whose low 5
                // bits are data and whose 0x20 bit says another chunk follows.
                b = encoded.charAt(index++) - '?';
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);
            
            // The low bit carries the sign: result 4 gives 2, while result 3 gives ~1, which is
            // -2.
            int dlat = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            lat += dlat;

            /* decoding polyline into longitude */
            
            result = 0;
            shift  = 0;
            do {
                b = encoded.charAt(index++) - '?';
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            int dlng = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            lng += dlng;

            // Integer totals are divided by 1E5, so a total of 5237000 becomes 52.37 degrees.
            decoded.add(new LatLng((lat / 1E5), (lng / 1E5)));
        }

        return decoded;
    }
}
