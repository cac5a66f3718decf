"""
$description SVD's plugin for media-MMCDN (*.live.mmcdn.com) HLS playlists.
$url live.mmcdn.com
$type live
"""

import re

from streamlink.plugin import Plugin, pluginmatcher
from streamlink.stream.hls import HLSStream


@pluginmatcher(re.compile(r"https?://[^/]+\.live\.mmcdn\.com/"))
class SvdMmcdn(Plugin):
    def _get_streams(self):
        # A master playlist gives one stream per variant; a media playlist is the one stream.
        return HLSStream.parse_variant_playlist(self.session, self.url) or {"live": HLSStream(self.session, self.url)}


__plugin__ = SvdMmcdn
