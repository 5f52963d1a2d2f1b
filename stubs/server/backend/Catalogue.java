// Stand-in for the database behind the app's PHP backend: the catalogue read from
// stubs/server/data/catalogue.json, the users who registered and the uploaded pictures, all kept
// in memory by BackendServer.
package backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Catalogue {

    /** A still wallpaper: the wallpaper of the day, the explore list and the originals. */
    static class Wallpaper {
        int id;
        String img;
        String category;
        String description;
        String size;
        String res;
        int downloads;
        int pro;
        String color;
    }

    /** A live wallpaper: img is the file under Live/, thumb the picture under VideoThumb/. */
    static class Live {
        int id;
        String img;
        String thumb;
        String category;
        String size;
        String res;
        int downloads;
        int pro;
        String color;
    }

    static class Category {
        String categoryname;
        String categoryimage;
        String color;
    }

    /** One device path: ImageListXA1 with CpanelPix, or ImageListNote with CpanelPix1. */
    static class Panel {
        String cpanel;
        Map<String, String> fixedImages = new LinkedHashMap<>();
        List<Category> categories = new ArrayList<>();
        List<Wallpaper> wall = new ArrayList<>();
        List<Wallpaper> wallpapers = new ArrayList<>();
        List<Wallpaper> originals = new ArrayList<>();
        List<Live> live = new ArrayList<>();
    }

    static class User {
        int id;
        String uid;
        String name;
        String username;
        String email;
        String usertype;
    }

    static class Upload {
        final String title;
        final String uid;
        final String fileName;
        final byte[] data;

        Upload(String title, String uid, String fileName, byte[] data) {
            this.title = title;
            this.uid = uid;
            this.fileName = fileName;
            this.data = data;
        }
    }

    Map<String, Panel> panels = new LinkedHashMap<>();
    List<User> users = new ArrayList<>();
    transient List<Upload> uploads = new ArrayList<>();

    static Catalogue load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Catalogue catalogue = new Gson().fromJson(reader, Catalogue.class);
            catalogue.uploads = new ArrayList<>();
            return catalogue;
        }
    }

    /** The panel whose image folder is cpanel (CpanelPix or CpanelPix1), or null. */
    Panel panelByCpanel(String cpanel) {
        for (Panel panel : panels.values()) {
            if (panel.cpanel.equals(cpanel)) {
                return panel;
            }
        }
        return null;
    }

    /** Still wallpapers whose category or description holds query, ignoring case. */
    static List<Wallpaper> search(Panel panel, String query) {
        String q = query.toLowerCase(Locale.ROOT);
        List<Wallpaper> found = new ArrayList<>();
        List<Wallpaper> all = new ArrayList<>(panel.wallpapers);
        all.addAll(panel.originals);
        for (Wallpaper w : all) {
            if (w.category.toLowerCase(Locale.ROOT).contains(q)
                    || w.description.toLowerCase(Locale.ROOT).contains(q)) {
                found.add(w);
            }
        }
        return found;
    }

    static List<Wallpaper> inCategory(Panel panel, String name) {
        List<Wallpaper> found = new ArrayList<>();
        for (Wallpaper w : panel.wallpapers) {
            if (w.category.equalsIgnoreCase(name)) {
                found.add(w);
            }
        }
        return found;
    }

    /** The colour of the placeholder served as folder/name, or null when no such image exists. */
    static String imageColor(Panel panel, String folder, String name) {
        switch (folder) {
            case "Thumbnails":
            case "ViewImage":
                for (List<Wallpaper> list : List.of(panel.wall, panel.wallpapers, panel.originals)) {
                    for (Wallpaper w : list) {
                        if (w.img.equals(name)) {
                            return w.color;
                        }
                    }
                }
                return null;
            case "CatThumbnails":
                for (Category c : panel.categories) {
                    if (c.categoryimage.equals(name)) {
                        return c.color;
                    }
                }
                return panel.fixedImages.get(name);
            case "VideoThumb":
            case "Live":
                for (Live l : panel.live) {
                    if (name.equals(folder.equals("Live") ? l.img : l.thumb)) {
                        return l.color;
                    }
                }
                return null;
            default:
                return null;
        }
    }

    User userByUid(String uid) {
        for (User u : users) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    User userByUsername(String username) {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }
}
