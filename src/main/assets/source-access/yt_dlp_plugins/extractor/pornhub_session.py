# Extractor plugin for the app's source-page retry. Given the extractor argument
# browser-session=<payload file>, the page and its get_media responses come from the payload that
# the app's browser captured instead of from the network; without it nothing changes.
import json

from yt_dlp.extractor.pornhub import PornHubIE


class BrowserSessionPornHubIE(PornHubIE, plugin_name='browser-session'):
    def _payload(self):
        path = self._configuration_arg('browser_session', [None], casesense=True)[0]
        if not path:
            return None
        with open(path, encoding='utf-8') as file:
            return json.load(file)

    def _download_webpage(self, url_or_request, video_id, *args, **kwargs):
        payload = self._payload()
        if payload is None:
            return super()._download_webpage(url_or_request, video_id, *args, **kwargs)
        return payload['html']

    def _download_json(self, url_or_request, video_id, *args, **kwargs):
        payload = self._payload()
        url = getattr(url_or_request, 'url', url_or_request)
        # A response the page did not fetch is asked from the network as usual.
        if payload is None or url not in payload.get('responses', {}):
            return super()._download_json(url_or_request, video_id, *args, **kwargs)
        return payload['responses'][url]
