"""Stands in for open.spotify.com's public pages for the catalog.

GET /embed/{track,album,artist,playlist}/<id> answers an embed page whose __NEXT_DATA__ script
holds props.pageProps.state.data.entity (name, artists, duration in ms, visualIdentity images on
i.scdn.co, and trackList rows for albums, artists and playlists); GET /track/<id> answers the
full page whose initialState script holds Base64 JSON with entities.items["spotify:track:<id>"].
"""
import base64
import json

import catalog
import images

HOSTS = ["open.spotify.com"]


def visual(owner):
    return {"image": [{"url": "https://i.scdn.co/image/" + prefix + images.key(owner), "maxHeight": size,
                       "maxWidth": size} for size, prefix in images.SIZES.items()]}


def names(artists):
    return ", ".join(catalog.ARTISTS[artist] for artist in artists)


def row(track):
    name, artists, album, ms = catalog.TRACKS[track]
    return {"uri": "spotify:track:" + track, "uid": track[-10:], "title": name, "subtitle": names(artists),
            "duration": ms, "isPlayable": True}


def entity(kind, id):
    base = {"type": kind, "id": id, "uri": "spotify:%s:%s" % (kind, id)}
    if kind == "track" and id in catalog.TRACKS:
        name, artists, album, ms = catalog.TRACKS[id]
        return dict(base, name=name, title=name, duration=ms, isPlayable=True, relatedEntityUri="spotify:album:" + album,
                    artists=[{"name": catalog.ARTISTS[a], "uri": "spotify:artist:" + a} for a in artists],
                    visualIdentity=visual(album))
    if kind == "album" and id in catalog.ALBUMS:
        album = catalog.ALBUMS[id]
        rows = [row(t) for t, value in catalog.TRACKS.items() if value[2] == id]
        name, subtitle = album["name"], catalog.ARTISTS[album["artist"]]
    elif kind == "artist" and id in catalog.ARTISTS:
        rows = [row(t) for t, value in catalog.TRACKS.items() if id in value[1]]
        name, subtitle = catalog.ARTISTS[id], "Artist"
    elif kind == "playlist" and id in catalog.PLAYLISTS:
        rows = [row(t) for t in catalog.PLAYLISTS[id]["tracks"]]
        name, subtitle = catalog.PLAYLISTS[id]["name"], "Spotify"
    else:
        return None
    return dict(base, name=name, title=name, subtitle=subtitle, trackList=rows, visualIdentity=visual(id))


def page(script, content):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>Spotify</title></head><body>'
            '<div id="root"></div><script %s>%s</script></body></html>' % (script, content)).encode()


def handle(method, target, headers, body):
    parts = target.split("?")[0].strip("/").split("/")
    html = {"Content-Type": "text/html; charset=utf-8"}
    if method == "GET" and len(parts) == 3 and parts[0] == "embed":
        found = entity(parts[1], parts[2])
        if found is not None:
            data = {"props": {"pageProps": {"state": {"data": {"entity": found}}}}, "page": "/embed/" + parts[1]}
            return 200, html, page('id="__NEXT_DATA__" type="application/json"',
                                   json.dumps(data).replace("</", "<\\/"))
    if method == "GET" and len(parts) == 2 and parts[0] == "track" and parts[1] in catalog.TRACKS:
        name, artists, album, ms = catalog.TRACKS[parts[1]]
        item = {"__typename": "Track", "id": parts[1], "uri": "spotify:track:" + parts[1], "name": name,
                "artists": {"items": [{"name": catalog.ARTISTS[a], "uri": "spotify:artist:" + a} for a in artists]},
                "duration": {"totalMilliseconds": ms},
                "albumOfTrack": {"name": catalog.ALBUMS[album]["name"], "uri": "spotify:album:" + album}}
        state = {"entities": {"items": {"spotify:track:" + parts[1]: item}}}
        return 200, html, page('id="initialState" type="text/plain"',
                               base64.b64encode(json.dumps(state).encode()).decode())
    return 404, html, page('type="text/plain"', "")
