/*
 * Holds two JavaScript snippets, each a self-invoking function that runs in a loaded page and
 * returns a JSON string, and picks one by URL. The Amazon snippet marks the page robot (captcha
 * form, or captcha-like title with no result card), vide or ok, then reads each data-asin result
 * card inside the results container, outside carousels and with a title, parsing "1 234,56 €" to
 * 1234.56 and review counts like "1,2k" to 1200. It keeps one entry per ASIN, preferring the first
 * non-sponsored, and renumbers positions. The generic snippet keeps euro-priced blocks that have a
 * link and a title, deduplicated by title and sorted by price text.
 */
package com.dortanex.core

/**
 * Extracteurs JS exécutés dans la page, choisis selon l'URL.
 * Sorties : JSON string (ok / robot / vide) + items {position, asin, titre,
 * prix, prix_texte, note, avis, livraison, date_livraison,
 * livraison_gratuit, date_rapide, url, sponsorise, prime}.
 */
object Extractors {

    /** Amazon : cartes de résultats ancrées sur data-asin. */
    const val AMAZON = """(function(){"use strict";
var e={garderSponsorises:false,maxResultats:20,
conteneur:".s-main-slot.s-result-list, [data-component-type=\"s-search-results\"]",
carte:"div[data-component-type=\"s-search-result\"]",
elementsAsin:"[data-asin]:not([data-asin=\"\"])",
blocsAEcarter:".a-carousel, [data-component-type=\"s-searchgrid-carousel\"], [class*=\"sbv-\"], [data-component-type=\"s-ads-metrics\"]",
titre:"h2 span, h2 a span, h2[aria-label]",
titreImageRepli:"img.s-image",
lien:"h2 a, a.a-link-normal.s-link-style, a.a-link-normal[href*=\"/dp/\"]",
prix:".a-price:not(.a-text-price) .a-offscreen",
note:"i[class*=\"a-icon-star\"] .a-icon-alt, [aria-label*=\"sur 5 étoiles\"], [aria-label*=\"out of 5 stars\"]",
avisLien:"a[href*=\"customerReviews\"], a[aria-label*=\"évaluation\"], a[aria-label*=\"avis\"], a[aria-label*=\"ratings\"]",
avisTexte:"span.s-underline-text, a[href*=\"customerReviews\"] span",
sponsorise:".puis-sponsored-label-text, [aria-label*=\"ponsor\"], .s-sponsored-label-info-icon",
prime:"i.a-icon-prime, [aria-label*=\"Prime\"], .a-icon-prime",
livraisonPrincipale:".udm-primary-delivery-message",
livraisonRapide:".udm-secondary-delivery-message",
livraisonDate:".a-text-bold",
livraisonGratuiteMot:/gratuit|free/i,
pageRobot:"form[action*=\"validateCaptcha\"], #captchacharacters",
pageRobotTitre:/robot|captcha|saisissez les caract|enter the characters/i};
function t(el){if(!el)return null;var t=(el.textContent||"").replace(/\s+/g," ").trim();return""===t?null:t}
function r(e){if(!e)return null;var t=String(e).replace(/[^\d.,]/g,""),r=t.match(/^(.*?)[.,](\d{1,2})$/),a=r?r[1].replace(/[.,]/g,"")+"."+r[2]:t.replace(/[.,]/g,"");if(""===a||"."===a)return null;var n=parseFloat(a);return isNaN(n)?null:n}
function a(e){if(!e)return null;var t=e.match(/(\d+(?:[.,]\d+)?)/);return t?parseFloat(t[1].replace(",",".")):null}
function n(e){if(!e)return null;var t=String(e).replace(/[\u00a0\u202f]/g," "),r=t.match(/\d[\d\s.,]*\d|\d/);if(!r)return null;var a,n=t.slice(r.index+r[0].length).match(/^\s*([kKmM])(?![a-zA-Z])/);return n?(a=parseFloat(r[0].replace(/\s/g,"").replace(",",".")),a*=/k/i.test(n[1])?1e3:1e6):a=parseInt(r[0].replace(/[\s.,]/g,""),10),isNaN(a)?null:Math.round(a)}
function s(l,r){var e={},t=[];l.forEach(function(a){var s=e[a.asin];(!s||s.sponsored&&!a.sponsored)&&(e[a.asin]=a)});return l.forEach(function(e){e.asin in e&&!1,r.push({}),t.push(e)}),t}
function analyse(doc){
 var page=doc.querySelector(e.pageRobot)||e.pageRobotTitre.test(doc.title||"")&&!doc.querySelector(e.carte)?"robot":doc.querySelector(e.carte)?"ok":"vide";
 if("ok"!==page)return{page:page,items:[]};
 var u=doc.querySelector(e.conteneur),items=[];
 var c=doc.querySelectorAll(e.carte),pos=0;
 for(var d=0;d<c.length;d++){
  var m=c[d],f=(m.getAttribute("data-asin")||"").trim();
  if(""===f)continue;
  if(u&&!u.contains(m))continue;
  if(m.closest(e.blocsAEcarter))continue;
  var v=t(m.querySelector(e.titre));
  if(!v){var h=m.querySelector(e.titreImageRepli);v=h&&(h.getAttribute("alt")||"").trim()||null}
  if(!v)continue;
  var g=t(m.querySelector(e.prix)),b=m.querySelector(e.note),y=b?b.textContent||b.getAttribute("aria-label"):null;
  var avis=null,S=m.querySelector(e.avisLien);S&&(avis=n(S.getAttribute("aria-label")));
  null===avis&&(avis=n(t(m.querySelector(e.avisTexte))));
  var primaire=m.querySelector(e.livraisonPrincipale),rapide=m.querySelector(e.livraisonRapide);
  var livraison=t(primaire),dateLivraison=primaire?t(primaire.querySelector(e.livraisonDate)):null;
  var rapideDate=rapide?t(rapide.querySelector(e.livraisonDate)):null;
  var sponsorise=!!m.querySelector(e.sponsorise);pos++;
  items.push({position:pos,asin:f,titre:v,prix:r(g),prix_texte:g,note:a(y),avis:avis,
   livraison:livraison,date_livraison:dateLivraison,livraison_gratuit:livraison?e.livraisonGratuiteMot.test(livraison):null,
   date_rapide:rapideDate,url:"https://www.amazon.fr/dp/"+f,sponsorise:sponsorise,
   prime:!!m.querySelector(e.prime)});
 }
 // dédoublonnage : garder le premier non-sponsorisé par ASIN
 var vus={},dedoublone=[];
 items.forEach(function(it){
  var ancien=vus[it.asin];
  if(!ancien||(ancien.sponsorise&&!it.sponsorise)){vus[it.asin]=it}
 });
 var rang=0;items.forEach(function(it){vus[it.asin]===it&&(it.position=++rang)});
 return{page:page,items:items.filter(function(it){return vus[it.asin]===it})};
}
return JSON.stringify(analyse(document));})()"""

    /** heuristique générique en euros (bloc : prix + lien + titre). */
    const val GENERIQUE = """(function(){
 var cartes=[];
 function prixDe(texte){var m=texte.match(/([0-9]{1,4}(?:[\s.\u202f][0-9]{3})*[.,][0-9]{2})\s*(?:€|EUR|euros?)/i);return m?m[1].replace(/[^0-9.,]|[.,](?=[0-9]{3})/g,"").replace(",",".")+" €":null}
 var tous=document.querySelectorAll("*");
 for(var i=0;i<tous.length;i++){
  var el=tous[i];
  var t=(el.innerText||"")+"";
  if(t.length>400||t.length<12)continue;
  var prix=prixDe(t);
  if(!prix)continue;
  var r=el.getBoundingClientRect();
  if(r.width<80||r.height<60)continue;
  // le bloc doit contenir un lien produit
  var a=el.querySelector("a[href]");
  if(!a)continue;
  var titre="";
  var imgs=el.querySelectorAll("img");
  for(var j=0;j<imgs.length;j++){var alt=(imgs[j].alt||"").trim();if(alt.length>8){titre=alt;break}}
  if(!titre){titre=(a.textContent||"").trim().replace(/\s+/g," ")}
  if(titre.length<10)continue;
  cartes.push({titre:titre.substring(0,120),prix:prix,
   url:a.href?new URL(a.href,location.origin).href:"",
   source:location.hostname});
 }
 // dédoublonner par titre
 var vus={},out=[];
 cartes.forEach(function(c){if(!vus[c.titre]){vus[c.titre]=1;out.push(c)}});
 out.sort(function(a,b){return a.prix.localeCompare(b.prix,"fr",{numeric:true})});
 return JSON.stringify({items:out});
})()"""

    fun pour(url: String): String = when {
        url.contains("amazon.") -> AMAZON
        else -> GENERIQUE
    }
}
